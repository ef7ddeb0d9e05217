/*
 * Shared scale, rounding and unit factors for turning byte counts into rates.
 */
package speedtest.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Constants shared by the engine's rate and progress computations.
 */
public class TransferConstants {
    /**
     * Ties round to the even neighbour: at 4 decimals, 0.00025 becomes 0.0002 and 0.00035 becomes
     * 0.0004.
     */
    public static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_EVEN;
    /** Decimal places of the computed rates. */
    public static final int DEFAULT_SCALE = 4;
    /** Progress of a whole test, in percent. */
    public static final BigDecimal PERCENT = new BigDecimal(100);
    /**
     * The octet rate times this gives the bit rate; for example, 2.5 octet/s is 20 bit/s.
     */
    public static final BigDecimal BITS_PER_BYTE = new BigDecimal(8);
}
