package com.github.skydoves.crayfish.exif

/** Accumulated orientation built from rotations and mirrors. */
private class Transform {
  // Rotation in degrees, kept within [0, 360).
  var rotationDegrees = 0

  // Whether image-left ends up on screen-right.
  var mirrored = false

  // A mirrored image rotates the opposite way on screen.
  fun rotate(clockwise: Int) {
    // Adding 360 before the modulo keeps the result non-negative, for example 90 - 270 + 360 =
    // 180.
    rotationDegrees = if (mirrored) {
      (rotationDegrees - clockwise + 360) % 360
    } else {
      (rotationDegrees + clockwise) % 360
    }
  }

  /** Mirror left/right. */
  fun mirrorLeftRight() {
    mirrored = !mirrored
  }

  /** Mirror top/bottom (a half turn plus a left/right mirror). */
  fun mirrorTopBottom() {
    // A top/bottom mirror equals a left/right mirror composed with a 180 degree turn.
    rotationDegrees = (rotationDegrees + 180) % 360
    mirrored = !mirrored
  }

  /**
   * Any state without a matching entry falls back to NORMAL.
   */
  fun toOrientation(): ImageOrientation = ImageOrientation.entries.firstOrNull {
    it.rotationDegrees == rotationDegrees && it.isMirrored == mirrored
  } ?: ImageOrientation.NORMAL
}

/** The orientation of EXIF tag value [tag]; values outside 1 to 8 are NORMAL. */
internal fun orientationOf(tag: Int): ImageOrientation = Transform().apply {
  when (tag) {
    2 -> mirrorLeftRight()
    3 -> rotate(180)
    4 -> mirrorTopBottom()
    5 -> {
      rotate(90)
      mirrorLeftRight()
    }
    6 -> rotate(90)
    7 -> {
      rotate(270)
      mirrorLeftRight()
    }
    8 -> rotate(270)
  }
}.toOrientation()
