/*
 * Holds a fixed table of named glyphs. Each one is built as a Glyph from a single char codepoint
 * and a Material icon vector, so callers share one instance per picture instead of repeating the
 * pair. The entries fall into three groups separated by blank lines, and only the last group takes
 * its icons from the Filled set. Because this is an object, the table is initialized on first
 * access and its vals never change after that.
 */
package com.evdevik.routersync.windows

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Wifi

/**
 * Each glyph pairs an icon-font codepoint with a Material icon counterpart.
 */
internal object Glyphs {
    /**
     * Each codepoint is a single char literal, so each glyph is exactly one UTF-16 code unit; a
     * codepoint above U+FFFF could not be written this way.
     */
    val router = Glyph('\uE968', Icons.Outlined.Router)
    val wifi = Glyph('\uE701', Icons.Outlined.Wifi)
    val lock = Glyph('\uE72E', Icons.Outlined.Lock)
    val globe = Glyph('\uE774', Icons.Outlined.Public)
    val website = Glyph('\uEB41', Icons.Outlined.Language)
    val rename = Glyph('\uE8AC', Icons.Outlined.Edit)
    val contact = Glyph('\uE77B', Icons.Outlined.Person)
    val devices = Glyph('\uE772', Icons.Outlined.Devices)
    /**
     * OpenInNew comes from the AutoMirrored set, so its Material form flips horizontally in
     * right-to-left layouts.
     */
    val openInNew = Glyph('\uE8A7', Icons.AutoMirrored.Outlined.OpenInNew)
    val handOff = Glyph('\uE8AB', Icons.Outlined.SyncAlt)
    val adapter = Glyph('\uE839', Icons.Outlined.Lan)
    val speed = Glyph('\uEC4A', Icons.Outlined.Speed)
    val power = Glyph('\uE7E8', Icons.Outlined.PowerSettingsNew)
    val blocked = Glyph('\uE733', Icons.Outlined.Block)
    val cloud = Glyph('\uE753', Icons.Outlined.Cloud)
    val key = Glyph('\uE8D7', Icons.Outlined.Key)
    val star = Glyph('\uE734', Icons.Outlined.StarOutline)
    val diagnostic = Glyph('\uE9D9', Icons.Outlined.NetworkCheck)

    /**
     * Change an entry by changing both arguments together, because nothing here checks that the
     * codepoint and the icon show the same picture.
     */
    val settings = Glyph('\uE713', Icons.Outlined.Settings)
    val add = Glyph('\uE710', Icons.Outlined.Add)
    val delete = Glyph('\uE74D', Icons.Outlined.Delete)
    val refresh = Glyph('\uE72C', Icons.Outlined.Refresh)
    val check = Glyph('\uE73E', Icons.Outlined.Check)
    val sync = Glyph('\uE895', Icons.Outlined.Sync)
    /**
     * chevronDown and chevronUp use plain Outlined icons while chevronRight uses AutoMirrored, so
     * only the sideways arrow reverses direction in right-to-left layouts.
     */
    val chevronDown = Glyph('\uE70D', Icons.Outlined.KeyboardArrowDown)
    val chevronRight = Glyph('\uE76C', Icons.AutoMirrored.Outlined.KeyboardArrowRight)
    val reveal = Glyph('\uE7B3', Icons.Outlined.Visibility)
    val hide = Glyph('\uED1A', Icons.Outlined.VisibilityOff)
    val chevronUp = Glyph('\uE70E', Icons.Outlined.KeyboardArrowUp)
    val volume = Glyph('\uE767', Icons.AutoMirrored.Outlined.VolumeUp)

    /**
     * These status entries take Filled icons, unlike every entry above, each of which uses an
     * Outlined or AutoMirrored.Outlined one.
     */
    val success = Glyph('\uEC61', Icons.Filled.CheckCircle)
    val error = Glyph('\uEB90', Icons.Filled.Error)
    val info = Glyph('\uE946', Icons.Filled.Info)
}
