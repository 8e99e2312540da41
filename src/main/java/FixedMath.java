import java.util.Random;

import javax.microedition.lcdui.Graphics;

// fixed-point arithmetic

public final class FixedMath extends ScreenMetrics 
{
	private static Random random = new Random();

	static short[] sinTable; // sine table for quick access to values
	static byte[] angleTable;		// table used to calculate angle between items quickly
	/**
	 * A fixed value v stands for v / 2^fracBits; the static block sets 13 bits, so fixedOne is
	 * 8192 and 1.5 is 12288.
	 */
	private static int fracBits = 0;// number of fractional bits to use
	private static int fracMask = 0;// fractional bit mask

	static int degreesPerRadian;
	public static int fixedOne;
    public static int pi;
    static int coefA;
    static int coefB;
    static int coefC;
    static int coefD;

	private static int tenThousand = 1;// = 10000;

	private static final int[] atanCoeffs = { 43690, 26214, 18724, 14563, 11916, 10036, 9698 };
	private static int[] atanCoeffsFixed;
	static{atanCoeffsFixed = new int[atanCoeffs.length];}

	private static final int[] sinCoeffs = { 10922, -182, 4 };
	private static int[] sinCoeffsFixed;
	static{ sinCoeffsFixed = new int[ sinCoeffs.length ];}

	static{	
	for ( int i = 0 ; i < 4 ; i++ )
    	tenThousand *=10;
    
	setPrecision(13);
	}

	// random functions
	public static int randomSigned( int i ){ return( random.nextInt() % i ); }
	/**
	 * randomNonNegative gives 0 to i - 1 and randomSigned -(i - 1) to i - 1; i must be non-zero.
	 */
	public static int randomNonNegative( int i ){ return( Math.abs( random.nextInt() % i ) );  }

	// standard graphics functions
	public static void fillQuad( Graphics g, int x1, int x2, int y1, int x3, int x4, int y2 ) {
		fillTriangle( g, x1, y1, x2, y1, x3, y2 );
		fillTriangle( g, x2, y1, x3, y2, x4, y2 );
	}
	
	public static void drawRgbBlock (Graphics g, Object object, int x, int y, int width, int height ){
		g.drawRGB((int[]) object, 0, width, x, y, width, height, true);
	}

	private static void fillTriangle (Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 ) {
		g.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}

	// fast sin and cos functions
	//
	public static int sin( int i ) 
	{
		// Takes whole degrees and folds them into 0..359, so sinTable needs 360 entries. Example:
		// -400 becomes -40, then 320.
		if( i >= 360 )
			i %= 360;
		else if ( i < 0 )
		{
			if( i < -360 )
				i %= 360;
			i += 360;
		}
		return( sinTable[ i ] );
    }

	public static int cos( int i ) 
	{
		// Shifting by 90 degrees reads cosine from the sine table.
		i += 90;
		if( i >= 360 )
			i %= 360;
		else if ( i < 0 )
		{
			if( i < -360 )
				i %= 360;
			i += 360;
		}
		return( sinTable[ i ] );
    }

	/**
	 * Values outside 0..13 are ignored. Constants are held with 16 fraction bits and shifted down:
	 * at 13 bits pi is 0x3243F >> 3 = 25735. The arithmetic shift keeps coefA negative.
	 */
	public static void setPrecision( int f ) 
	{
		// validate our caller
		if ( (f > 13) || ( f < 0 ) ) return;

		// store our new fractional bits variable
		fracBits = f;

		// scale the 16-bit fixed-point constants to the new precision
		pi = 0x0003243F >> ( 16 - f );
		fixedOne = 0x00000001 << f;
		coefA = 0xFFFFFB34 >> ( 16 - f );
		coefB = 0x00001302 >> ( 16 - f );
		coefC = 0x0000364D >> ( 16 - f );
		coefD = 0x0001921B >> ( 16 - f );

		// init coefficients for atan
		for ( int i = 0; i < atanCoeffs.length; i++ )	{
			atanCoeffsFixed[i] = atanCoeffs[i];
			atanCoeffsFixed[i] >>= 16 - fracBits;
		}
		// init coefficients for sin
		for ( int i = 0; i < sinCoeffs.length; i++ )	{
			sinCoeffsFixed[i] = sinCoeffs[i];
			sinCoeffsFixed[i] >>= 16 - fracBits;
		}

		// get our fractional mask
		fracMask = fixedOne - 1;

		// precalc some constants
		degreesPerRadian = fixedDiv( 180 << fracBits, pi );
	}

	public static int fixedDiv( int f1, int f2 ) 
	{
		// zero divided by anything is zero
		if ( f1 == 0 ) return( 0 );
		// catch div by zero
		if ( f2 == 0 ) {
			// catch div by zero for negative numbers
			if ( f1 < 0 ) 	return( -0x7FFFFFFF );
			else			return( 0x7FFFFFFF );
		}

		// get our signs
		boolean s1 = false, s2 = false;
		if ( f1 < 0 ) { f1 = -f1; s1 = true; }
		if ( f2 < 0 ) { f2 = -f2; s2 = true; }

		// count the leading zero bits of f1 and the trailing zero bits of f2
		int f1Bits = 0, f2Bits = 0;
		// Division by zero returns the largest int with the dividend's sign. The dividend is
		// shifted up to bit 30 and the divisor's trailing zeros dropped, keeping the integer
		// divide in range; the result is truncated.
		for ( f1Bits = 0; ( f1 & ( 1 << ( 30 - f1Bits ) ) ) == 0; f1Bits++ );
        for ( f2Bits = 0; ( f2 & ( 1 << f2Bits ) ) == 0; f2Bits++ );
		int b = fracBits - ( f1Bits + f2Bits );

        // get our answer
		int f5 = ( ( f1 << f1Bits ) / ( f2 >> f2Bits ) );

		if ( b > 0 ) f5 <<= b;
		else f5 >>= -b;

		// sign our fixed point number
		if ( s1 ^ s2 ) f5 = -f5;

		// return our result
		return( f5 );
	}

	/**
	 * Multiplies integer and fraction parts separately; the integer parts' product must still fit
	 * in 31 - fracBits bits, below 262144 at 13 bits.
	 */
	public static int fixedMul( int f1, int f2 ) 
	{
		// catch 0
		if ( ( f1 == 0 ) || ( f2 == 0 ) ) return( 0 );

		// get our signs
		boolean s1 = false, s2 = false;
		if ( f1 < 0 ) { f1 = -f1; s1 = true; }
		if ( f2 < 0 ) { f2 = -f2; s2 = true; }

		// this will avoid rounding and overflow errors
		int f3 = ( (f1 >> fracBits) * (f2 >> fracBits) << fracBits) +
			( f1 & fracMask ) * ( f2 >> fracBits ) +
			( f1 >> fracBits ) * ( f2 & fracMask ) +
			( ( f1 & fracMask ) * ( f2 & fracMask ) >> fracBits );

		// sign our fixed point number
		if ( s1 ^ s2 ) f3 = -f3;

		// return our result
		return( f3 );
	}

	/**
	 * Eight Newton steps, starting from (f1 + 1.0) / 2.
	 */
	public static int fixedSqrt( int f1 )
	{	int a0 = (f1+fixedOne) >> 1;
		for ( int i =0; i<8 ; i++)
		  a0 = (a0+fixedDiv(f1,a0))>>1;
	    return a0;
	}
	    
    static public int angleBetween( int x1, int y1, int x2, int y2 ) 
	{
	    boolean dxNonNegative = true, dyNonNegative = true;
	
	    int dx = x1 - x2, dy = y1 - y2;
		// The early returns for exact vertical and horizontal cases keep fa and fb in 0..19, so
		// the table index stays in 0..399. Example: dx = dy = 5 gives fa = fb = 10 and index 210.
		if(dx==0) return (dy>=0)?0:180;
		if(dy==0) return (dx>=0)?270:90;
		if ( dy < 0 ) dyNonNegative = false;
	    if ( dx < 0 ) dxNonNegative = false;
	    int absDx = Math.abs(dx);
	    int absDy = Math.abs(dy);
	    int divisor=absDx+absDy;
	
	    int fa = (absDx*20)/divisor;
	    int fb = (absDy*20)/divisor;
	    if ( dxNonNegative == false && dyNonNegative == true ) return( angleTable[fa*20+fb] );
	    if ( dxNonNegative == false )  return( 90 + angleTable[fb*20+fa] );
	    if ( dyNonNegative == false ) return( 180 + angleTable[fa*20+fb]);
	    return( 270 + angleTable[fb*20+fa]);
	}
}
