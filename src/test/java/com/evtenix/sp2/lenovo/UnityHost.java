package com.evtenix.sp2.lenovo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: plays the game's part. Android (Robolectric) creates YxApplication and YxActivity,
 * then each line of the file named by -Dcalls calls the activity's public method of that name as
 * Unity's AndroidJavaObject.Call would:
 * <pre>
 * callNativeJSON {"method":"test"}      one string: the rest of the line
 * callNative userInfo u1 5 1            a method name and an array
 * markEvt level_up                      strings one by one
 * OpenListener t-4                      an array, where no overload takes the words as strings
 * </pre>
 * A call that ends the process (System.exit) is trapped: the run prints its status and stops.
 * Run as: mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		YxActivity activity = Robolectric.buildActivity(YxActivity.class).setup().get();
		GameTestBase.trapExits();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					call(activity, line);
				} catch (Throwable e) {
					Throwable exit = e;
					while (exit.getCause() != null && !isExit(exit)) {
						exit = exit.getCause();
					}
					if (!isExit(exit)) {
						throw e;
					}
					System.out.println("< the app ended the process: System.exit(" + exit.getMessage().substring(5) + ")");
					break;
				}
			}
		} finally {
			System.setSecurityManager(null);
		}
	}

	private static boolean isExit(Throwable e) {
		return e instanceof SecurityException && String.valueOf(e.getMessage()).startsWith("exit ");
	}

	private static void call(YxActivity activity, String line) throws Exception {
		String[] words = line.split("\\s+");
		String name = words[0];
		String[] rest = Arrays.copyOfRange(words, 1, words.length);
		Method method;
		Object[] args;
		if (name.equals("callNativeJSON") || name.equals("callNativeJSONRet")) {
			method = find(name, String.class);
			args = new Object[] { line.substring(name.length()).trim() };
		} else if (name.equals("callNative") || name.equals("callNativeRet")) {
			method = find(name, String.class, String[].class);
			args = new Object[] { words[1], Arrays.copyOfRange(words, 2, words.length) };
		} else {
			Class<?>[] strings = new Class<?>[rest.length];
			Arrays.fill(strings, String.class);
			method = find(name, strings);
			args = rest;
			if (method == null) {
				method = find(name, String[].class);
				args = new Object[] { rest };
			}
		}
		if (method == null) {
			throw new NoSuchMethodException(name + " taking " + rest.length + " strings or a string array");
		}
		Object ret = method.invoke(activity, args);
		GameTestBase.idle();
		if (ret != null) {
			System.out.println("< " + (ret instanceof String[] ? Arrays.toString((String[]) ret) : ret));
		}
	}

	private static Method find(String name, Class<?>... types) {
		try {
			return YxActivity.class.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
