package com.evdevik.routersync.windows

import java.awt.Point

/** Richiesta di aprire il menu del tray nel punto indicato (senza punto, in basso a destra dello schermo). */
internal class TrayMenuRequest(val at: Point?)
