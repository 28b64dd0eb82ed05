/*
 * Logging helper with its output switched off: dolog always returns false, so d, i and start never
 * write. start and stop still keep a stack of function names and a nesting level. lvl2s turns that
 * level into "| " indentation.
 */
package com.fendenex.aqicn.airwidget.common;

import android.util.Log;

import java.util.Stack;

public class XLog {

	final static String TAG="aqicn";		
	final static String CITY="China";

	static Stack<String> funcs;
	static int lvl = 0;

	private static boolean dolog() {
		return false;
	}

	private static String tag() {
		return "["+TAG + "/" + CITY + "]";
	}

	static String lvl2s() {
		String s = "";
		for (int i=0; i < lvl; i++) s += "| ";
		return s;
	}

	public static void nope() {
		// ignore this log
	}

	public static void d(String s) {
		if (dolog())
			Log.d(tag(), lvl2s()+s);
	}

	public static void i(String s) {
		if (dolog())
			Log.d(tag(), lvl2s()+s);

	}

	public static void start(String func) {
		if (funcs == null)
			funcs = new Stack<String>();
		funcs.push(func);
		if (dolog())
			Log.d(tag(), lvl2s()+func+" START");
		lvl++;

	}

	/**
	 * Must follow a matching start; if start has never run, funcs is null and pop throws.
	 */
	public static void stop() {
		lvl--;
		String s = funcs.pop();
	}

	
}
