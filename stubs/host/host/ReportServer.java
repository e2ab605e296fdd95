/*
 * Stand-in for the game's report server (the one SDKReportClient sends its launch reports to),
 * which is not rebuilt here. It listens on 127.0.0.1 at the port given (0: any free port, printed
 * first) and prints each line it receives as "report <line>".
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ReportServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("report server listening on 127.0.0.1:" + server.getLocalPort());
		while (true)
		{
			try (Socket socket = server.accept())
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
					System.out.println("report " + line);
			}
		}
	}
}
