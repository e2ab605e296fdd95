/*
 * The Android host's launcher (the start's entry point, test scope): runs AndroidHost under
 * Robolectric, as Android starts the app, then Unity's calls from the script named by the system
 * property "start.script" (mvn ... exec:exec@start -Dscript=FILE).
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(AndroidHost.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
