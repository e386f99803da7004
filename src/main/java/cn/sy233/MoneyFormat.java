/*
 * Formats amounts for display. formatMoney reads a long as cents and prints its absolute value
 * with two decimals, so -123456 gives "1,234.56". formatDiscount reads tenths, so 85 gives "8.5折".
 */
package cn.sy233;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MoneyFormat {
	
	public MoneyFormat() {}
	
	public static String formatDecimal(BigDecimal val, String format) {
		// Only a value whose string is exactly "0" takes this shortcut. formatMoney(0) builds
		// "0.00", which goes through the pattern instead.
		if(val == null || "0".equals(val.toString()))
			return "0.00";
		
		DecimalFormat df = new DecimalFormat(format);
		return df.format(val);
	}
	
	public static String formatDiscount(int value) {
		// BigDecimal 强制转换为FLOAT出现精度丢失位数：1.70000004 与 1.7的问题 
		BigDecimal val = new BigDecimal(value / 10F);
		return formatDecimal(val, "0.0") + "折";
	}
	
	public static String formatMoney(long value) {
		BigDecimal val = BigDecimal.valueOf(Math.abs(value), 2);
		return formatDecimal(val, "###,##0.00");
	}	
	
}
