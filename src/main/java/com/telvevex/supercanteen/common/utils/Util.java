package com.telvevex.supercanteen.common.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * 常用工具类，用于存放一些常用但对象性质不明确的方法
 */
public class Util {
	
	/**
	 * 根据资源文件的dpi值将dp值转换为像素值<br>
	 * @param res 资源对象
	 * @param dp dp值
	 * @return
	 */
	public static int dpToPx(Resources res, int dp){
		
		// The cast truncates, e.g. 3dp at density 1.5 gives 4.5 and returns 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
}
