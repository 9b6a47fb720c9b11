package com.evdevik.routersync.windows

import java.awt.Point

/** Richiesta di aprire il menu del tray nel punto indicato. */
internal class TrayMenuRequest(val at: Point?)
