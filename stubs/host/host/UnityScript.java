/*
 * Unity's part of the start (test scope): runs Unity's calls from a script file, one a line, as
 * AndroidJavaClass.CallStatic does, and Android's side (grant / deny / result; home: the user leaves the app; launch: the
 * player starts the game again; tap: the latest notification; modules: what the Play Store offers). The format:
 *   call <full.class.Name> <method> [word ...]   wait <ms>   grant | deny   result <ok|canceled|N> [key=value ...]   home
 *   launch   tap   modules NAME ...
 * call takes a public static method, or an instance method of the class's static getInstance().
 * A word becomes its parameter's type: String, int, long, float, boolean (and boxed); `activity`
 * for an Activity/Context; `listener` for an interface (a proxy printing each callback); k=v&k2=v2
 * for a Map; a JSON word for a JSONObject. `#` starts a comment.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityScript
{
	private final AndroidHost mHost;

	public UnityScript(AndroidHost host)
	{
		mHost = host;
	}

	public void run(File script) throws Exception
	{
		for (String line : Files.readAllLines(script.toPath()))
		{
			List<String> words = split(line);
			if (words.isEmpty())
				continue;
			mHost.event("> " + String.join(" ", words));
			String verb = words.get(0);
			if (verb.equals("call") && words.size() >= 3)
				call(words.get(1), words.get(2), words.subList(3, words.size()));
			else if (verb.equals("wait") && words.size() == 2)
				mHost.waitFor(Long.parseLong(words.get(1)));
			else if (verb.equals("home"))
				mHost.home();
			else if (verb.equals("launch"))
				mHost.launchAgain();
			else if (verb.equals("tap"))
				mHost.tap();
			else if (verb.equals("modules") && words.size() >= 2)
				mHost.offerModules(words.subList(1, words.size()));
			else if (verb.equals("grant") || verb.equals("deny"))
				mHost.answerPermission(verb.equals("grant"));
			else if (verb.equals("result") && words.size() >= 2)
				result(words);
			else
				mHost.event("unknown line: " + line);
		}
	}

	/** Words split on spaces; quotes group a word; # outside quotes starts a comment. */
	static List<String> split(String line)
	{
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		char quote = 0;
		for (char c : line.toCharArray())
		{
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
				else
					word.append(c);
			}
			else if (c == '#')
				break;
			else if (c == '"' || c == '\'')
			{
				quote = c;
				if (word == null)
					word = new StringBuilder();
			}
			else if (Character.isWhitespace(c))
			{
				if (word != null)
					words.add(word.toString());
				word = null;
			}
			else
			{
				if (word == null)
					word = new StringBuilder();
				word.append(c);
			}
		}
		if (word != null)
			words.add(word.toString());
		return words;
	}

	private void call(String className, String methodName, List<String> words) throws Exception
	{
		Class<?> cls;
		try
		{
			cls = Class.forName(className, true, getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			mHost.event("no class " + className);
			return;
		}
		for (Method method : cls.getMethods())
		{
			boolean isStatic = Modifier.isStatic(method.getModifiers());
			// An instance method is called on the class's getInstance(), as Unity calls a singleton.
			if (!method.getName().equals(methodName) || method.getParameterCount() != words.size()
					|| (!isStatic && !hasGetInstance(cls)))
				continue;
			Object[] args = new Object[words.size()];
			boolean ok = true;
			for (int i = 0; i < args.length && ok; i++)
			{
				try
				{
					args[i] = convert(method.getParameterTypes()[i], words.get(i));
				}
				catch (IllegalArgumentException e)
				{
					ok = false;
				}
			}
			if (!ok)
				continue;
			Object result;
			try
			{
				result = method.invoke(isStatic ? null : cls.getMethod("getInstance").invoke(null), args);
			}
			catch (Exception e)
			{
				mHost.event("threw " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
				mHost.settle();
				return;
			}
			if (method.getReturnType() != void.class)
				mHost.event("=> " + text(result));
			mHost.settle();
			return;
		}
		mHost.event("no public " + className + "." + methodName + " taking " + words.size() + " such words");
	}

	private static boolean hasGetInstance(Class<?> cls)
	{
		try
		{
			return Modifier.isStatic(cls.getMethod("getInstance").getModifiers());
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	private Object convert(Class<?> type, String word)
	{
		try
		{
			if (type == String.class)
				return word;
			if (type == int.class || type == Integer.class)
				return Integer.parseInt(word);
			if (type == long.class || type == Long.class)
				return Long.parseLong(word);
			if (type == float.class || type == Float.class)
				return Float.parseFloat(word);
			if (type == boolean.class || type == Boolean.class)
			{
				if (!word.equals("true") && !word.equals("false"))
					throw new IllegalArgumentException(word);
				return Boolean.parseBoolean(word);
			}
			if (word.equals("activity") && type.isInstance(mHost.activity()))
				return mHost.activity();
			if (word.equals("listener") && type.isInterface())
				return listener(type);
			if (type == Map.class || type == HashMap.class)
			{
				HashMap<String, String> map = new HashMap<>();
				for (String pair : word.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				return map;
			}
			if (type == JSONObject.class)
				return new JSONObject(word);
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException(type.getName());
	}

	private Object listener(final Class<?> type)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return "listener " + type.getSimpleName();
				}
			}
			StringBuilder text = new StringBuilder();
			for (int i = 0; args != null && i < args.length; i++)
				text.append(i > 0 ? ", " : "").append(text(args[i]));
			mHost.event("listener " + type.getSimpleName() + "." + method.getName() + "(" + text + ")");
			// The return type's default: false, 0 or null.
			Class<?> r = method.getReturnType();
			return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		});
	}

	private static String text(Object value)
	{
		if (value == null || !value.getClass().isArray())
			return String.valueOf(value);
		String s = Arrays.deepToString(new Object[] { value });
		return s.substring(1, s.length() - 1);
	}

	private void result(List<String> words)
	{
		String code = words.get(1);
		int resultCode;
		if (code.equals("ok"))
			resultCode = Activity.RESULT_OK;
		else if (code.equals("canceled"))
			resultCode = Activity.RESULT_CANCELED;
		else
			resultCode = Integer.parseInt(code);
		Intent data = new Intent();
		for (String pair : words.subList(2, words.size()))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				data.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
		}
		mHost.answerResult(resultCode, data);
	}
}
