// Stand-in for the device's screen and touch: the start command; runs the app under Robolectric, takes commands on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import org.robolectric.annotation.Config;

/**
 * Commands, one a line: tap &lt;id-name or text&gt;, type &lt;id-name or hint&gt; &lt;text&gt;, pick [&lt;id-name&gt;] &lt;n&gt;
 * (adapter position, as the [n] in the screen), back, dialog &lt;button text or positive|negative|neutral&gt;,
 * wait &lt;seconds&gt;, quit. After each the screen is printed. The device has a SIM, and the app's private data
 * is kept in target/appdata between starts.
 */
@RunWith(HostRunner.class)
@Config(shadows = { Host.ImplicitServiceIntents.class, Host.RealTimeAudio.class })
public class Start {
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	public static void main(String[] args) {
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures())
			out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host.keepData(new File("target/appdata"));
		Host.sim();
		Host.launch();
		Host.restartServicesAtExit();
		out.print(Host.screen());
		Host.pastSplash();
		out.print(Host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			String rest = line.trim().substring(w[0].length()).trim();
			if (w[0].isEmpty()) continue;
			if (w[0].equals("quit")) break;
			out.println("\n> " + line.trim());
			try {
				switch (w[0]) {
				case "tap": Host.tap(rest); break;
				case "type": Host.type(w[1], w.length > 2 ? w[2] : ""); break;
				case "pick": Host.pick(w.length > 2 ? w[1] : null, Integer.parseInt(w[w.length - 1])); break;
				case "back": Host.back(); break;
				case "dialog": Host.dialog(rest); break;
				case "wait": Host.idle(Double.parseDouble(rest)); break;
				default: out.println("unknown command: " + w[0]);
				}
			} catch (Throwable t) {
				t.printStackTrace(out);
			}
			out.print(Host.screen());
		}
		Host.saveData();
	}
}
