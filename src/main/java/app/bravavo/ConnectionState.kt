/*
 * Eight states that carry no data; callers compare them by identity or in a when.
 */
package app.bravavo

enum class ConnectionState { Disconnected, Checking, Connecting, Connected, Reconnecting, Error, NoConfig, Blocked }
