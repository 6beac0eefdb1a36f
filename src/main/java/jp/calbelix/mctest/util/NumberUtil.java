package jp.calbelix.mctest.util;

/**
 *  数値に関するユーティリティメソッド群です.
 */
public class NumberUtil {

	/**
	 * 値が指定した範囲内かを判定します.
	 *
	 * @param  value  判定対象の数値
	 * @param  min    下限値. 指定した値はこの値を含みます.
	 * @param  max    上限値. 指定した値はこの値を含みます.
	 *
	 * @return 指定した値が範囲内の場合 true. そうでなければ false.
	 */
	public static boolean between(int value, int min, int max) {
		// Both bounds are inclusive; when min is greater than max the result is always false.
		return value >= min && value <= max;
	}
}
