public abstract class ScreenMetrics {

	/**
	 * Clip height used when drawing text; FixedMath inherits it.
	 */
	public static int screenHeight  = 268;  // screen height

}
