/*
 * Static server settings that other classes read when requests are built; the class has no
 * instances, and hosts takes its default from the system property only once, when the class is
 * loaded, so a later change to the property is not seen.
 */
package app.core.track;

/**
 * Where the tracking server is. TalleRoApplication picks one of hosts by the last digit of the
 * login and HttpWorker formats each baseUrl pattern with it. Both are settings: a run or a test
 * sets them (or the system property "tallero.host") before the application starts, to point the
 * app at its own server.
 */
public final class Hosts
{
	// Host names or host:port
	public static String[] hosts = { System.getProperty("tallero.host", "127.0.0.1:8080") };

	// One %s each for the host, no '?': [0] the server commands, [1] the map tiles (request type 20)
	public static String[] baseUrl = { "http://%s/", "http://%s/" };

	private Hosts()
	{
	}
}
