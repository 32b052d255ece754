/*
 * Returns uniformly distributed ints in [0, n) from Random's 31-bit generator, treating
 * non-positive n as 1.
 */
package com.belrator.gameutils;

import java.util.Random;

public final class BoundedRandom extends Random {

    public final int nextBounded(int n)
    {
        int bits= 0;
        int val= 0;
        if ( n <= 0 ) n= 1;
        // For powers of two, scaling keeps the high bits: for n=4, (4*x)>>31 gives 0 to 3.
        if ( (n & - n) == n )  val= (int)( (long) n * this.next(31) >>  31 );
        else {
            int x;
            // Draws from the incomplete last block of n overflow negative and are redrawn,
            // avoiding modulo bias.
            do {
                x= this.next(31);
                bits= x % n;
                val= bits;
            }
            while (  (x - val + (n - 1)) < 0  );
        }
        return val;
    }
}
