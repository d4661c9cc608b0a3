package ui.text

/** The handles of a text selection. */
enum class G_2 { Cursor }
