package com.evtenix.sp2.lenovo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
 * </pre>
 * Run as: mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		YxActivity activity = Robolectric.buildActivity(YxActivity.class).setup().get();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+");
			String name = words[0];
			Object[] args;
			if (name.equals("callNativeJSON") || name.equals("callNativeJSONRet")) {
				args = new Object[] { line.substring(name.length()).trim() };
			} else if (name.equals("callNative") || name.equals("callNativeRet")) {
				args = new Object[] { words[1], Arrays.copyOfRange(words, 2, words.length) };
			} else {
				args = Arrays.copyOfRange(words, 1, words.length, Object[].class);
			}
			System.out.println("> " + line);
			Object ret = find(name, args.length).invoke(activity, args);
			shadowOf(Looper.getMainLooper()).idle();
			if (ret != null) {
				System.out.println("< " + (ret instanceof String[] ? Arrays.toString((String[]) ret) : ret));
			}
		}
	}

	private static Method find(String name, int count) throws NoSuchMethodException {
		for (Method method : YxActivity.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == count) {
				return method;
			}
		}
		throw new NoSuchMethodException(name + " with " + count + " parameters");
	}
}
