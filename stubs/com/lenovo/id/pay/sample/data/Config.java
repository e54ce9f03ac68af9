/*
 * Stand-in for the Lenovo game SDK's sample configuration: the log tag the app uses.
 */
package com.lenovo.id.pay.sample.data;

public class Config {

	public static final String TAG = "LenovoPay";
}
