package com.github.skydoves.crayfish.decode

/** A ceiling on the bytes of decoded pixels. */
public data class DecodeBudget(val maxBytes: Long) {

  /** The smallest sample size at which [size] decodes within [maxBytes]. */
  public fun sampleSizeFor(size: ImageSize): Int {
    // Tries sample sizes 1, 2, 3 and so on, stopping at the longer side, where each axis shrinks
    // to one pixel, even if that is still over budget.
    var sample = 1
    while (sample < maxOf(size.width, size.height) &&
      ImageSize(ceilDiv(size.width, sample), ceilDiv(size.height, sample)).argb8888ByteCount > maxBytes
    ) {
      sample++
    }
    return sample
  }

  private fun ceilDiv(value: Int, divisor: Int) = (value + divisor - 1) / divisor

  /**
   * 64L shl 20 is 67,108,864 bytes.
   */
  public companion object {
    /** The budget of a crop's output: 64 MiB. */
    public val forOutput: DecodeBudget = DecodeBudget(64L shl 20)
  }
}
