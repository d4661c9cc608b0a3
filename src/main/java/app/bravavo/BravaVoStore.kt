package app.bravavo

/** The name the view-model jobs use for the settings store. */
typealias BravaVoStore = app.translation.ServiceContext
