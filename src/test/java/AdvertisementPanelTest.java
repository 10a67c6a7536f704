/*
 * Tests a banner-rotating applet by hosting it in a real on-screen frame and checking screen
 * pixels, host callbacks and the panel's fields. Before each test, host() redirects System.out to
 * a buffer, installs a proxy stub and shows the frame; close() stops the applet, disposes the
 * frame and restores the console. Tests write solid-colour PNG banners to a temporary folder and
 * pass them as "url,delay,effect[,target]" entries through init. They then either start the
 * slideshow and poll the screen for a colour, or drive the panel directly with mouse events and
 * nextSlide calls.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.Permission;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Plays the applet host's part: the applet sits in a 205x105 Frame with a stub and context that
 * answer parameters from a map, load images with the Toolkit and record showDocument and
 * showStatus. The panel is read back from the screen; its size is no whole number of tenths, so
 * every effect overshoots it at the end.
 */
public class AdvertisementPanelTest {
	/**
	 * Pixels are compared by exact RGB, so a slide counts only when its colour matches exactly.
	 */
	static final Color RED = new Color(220, 0, 0), BLUE = new Color(0, 0, 220), GREEN = new Color(0, 160, 0);
	/**
	 * Expected as both the status text and the stored target of an entry that has no fourth field.
	 */
	static final String NO_TARGET = "No target URL specified for this image";
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Map<String, String> params = new HashMap<>();
	List<URL> opened = new ArrayList<>();
	List<String> statuses = new ArrayList<>();
	/**
	 * Collects everything the applet prints so tests can search it for messages.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	Frame frame = new Frame();
	AdvertisementPanel applet = new AdvertisementPanel();
	Robot robot;

	@Before public void host() throws Exception {
		System.setOut(new PrintStream(out, true));
		// A single proxy implements both AppletStub and AppletContext, so getAppletContext can
		// hand back the proxy itself.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (host, m, a) -> {
			switch (m.getName()) {
			case "getParameter": return params.get(a[0]);
			case "getAppletContext": return host;
			case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
			case "showDocument": opened.add((URL) a[0]); return null;
			case "showStatus": statuses.add((String) a[0]); return null;
			case "isActive": return true;
			default: return null;
			}
		}));
		// Undecorated with a null layout, the panel covers the frame exactly, so the captured
		// region is the panel alone.
		frame.setUndecorated(true);
		frame.setLayout(null);
		frame.setBounds(0, 0, 205, 105);
		applet.setBounds(0, 0, 205, 105);
		frame.add(applet);
		frame.setVisible(true);
		robot = new Robot();
		// Waits until the frame is painted so the first capture does not read an empty screen.
		robot.waitForIdle();
	}

	@After public void close() {
		applet.stop();
		frame.dispose();
		System.setOut(stdout);
	}

	String banner(Color c) throws Exception {
		// Each banner is panel-sized, so a fully drawn slide makes all 205*105 = 21525 pixels one
		// colour.
		BufferedImage img = new BufferedImage(205, 105, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 205, 105);
		File f = dir.newFile();
		ImageIO.write(img, "png", f);
		return f.toURI().toURL().toString();
	}

	/** Hands the applet its slides as img0, img1, ..., calls init and lets the images load. */
	void init(String... slides) throws Exception {
		params.put("count", "" + slides.length);
		for (int i = 0; i < slides.length; i++) params.put("img" + i, slides[i]);
		applet.init();
		MediaTracker tracker = new MediaTracker(applet);
		// The timeout result of waitForAll is not checked, so a slow image only delays the test.
		for (Object img : applet.imgs) tracker.addImage((Image) img, 0, 205, 105);
		tracker.waitForAll(5000);
	}

	BufferedImage screen() {
		// Reads real screen pixels, so another window over the frame would change the counts.
		return robot.createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
	}

	/** Counts the panel's pixels of colour c. */
	int count(Color c) {
		BufferedImage s = screen();
		int n = 0;
		for (int x = 0; x < s.getWidth(); x++)
			for (int y = 0; y < s.getHeight(); y++)
				if (s.getRGB(x, y) == c.getRGB()) n++;
		return n;
	}

	void waitFor(Color c) throws Exception {
		// Polls every 20 ms until all 21525 pixels match, and fails once 10 seconds have passed.
		for (long end = System.currentTimeMillis() + 10000; count(c) < 205 * 105; Thread.sleep(20))
			assertTrue("panel never became " + c, System.currentTimeMillis() < end);
	}

	void send(int id) {
		// Dispatched synchronously at (50,50) with one click, so the assertions that follow see
		// its effect at once.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 50, 50, 1, false, MouseEvent.BUTTON1));
	}

	@Test public void slideshowShowsEachBannerInTurnAndWraps() throws Exception {
		// Seeing red, then blue, then red again shows the show wraps from the last slide to the
		// first.
		init(banner(RED) + ",300,noeffect", banner(BLUE) + ",300,noeffect");
		applet.start();
		waitFor(RED);
		waitFor(BLUE);
		waitFor(RED);
	}

	@Test public void everyEffectEndsWithTheWholeSlide() throws Exception {
		String slide = banner(GREEN);
		for (String effect : new String[] {"noeffect", "left", "right", "top", "bottom", "center", "vcenter",
				"hcenter", "lefttop", "leftbottom", "righttop", "rightbottom"}) {
			applet.stop();
			applet = new AdvertisementPanel();
			frame.dispose();
			frame = new Frame();
			host();
			init(slide + ",10000," + effect);
			applet.start();
			waitFor(GREEN);
		}
	}

	@Test public void unknownEffectLeavesTheLoadingPanelForTheDelay() throws Exception {
		// "spiral" is no listed effect; after 500 ms no red may show, and black must fill over
		// 10000 of the 21525 pixels.
		init(banner(RED) + ",1500,spiral", banner(BLUE) + ",300,noeffect");
		applet.start();
		Thread.sleep(500);
		assertEquals(0, count(RED));
		assertTrue("loading panel is black with white text", count(Color.BLACK) > 10000 && count(Color.WHITE) > 0);
		waitFor(BLUE);
	}

	@Test public void clickOpensTheCurrentTarget() throws Exception {
		init(banner(RED) + ",300,left,http://localhost/offer.html");
		send(MouseEvent.MOUSE_PRESSED);
		send(MouseEvent.MOUSE_RELEASED);
		assertEquals(Arrays.asList(new URL("http://localhost/offer.html")), opened);
	}

	@Test public void mouseMoveShowsTheTargetInTheStatusBar() throws Exception {
		init(banner(RED) + ",300,left,http://localhost/offer.html", banner(BLUE) + ",300,left");
		send(MouseEvent.MOUSE_MOVED);
		applet.nextSlide();
		send(MouseEvent.MOUSE_MOVED);
		assertEquals(Arrays.asList("http://localhost/offer.html", NO_TARGET), statuses);
	}

	@Test public void stopHaltsTheSlideshowAndStartBeginsAgain() throws Exception {
		List<Throwable> killed = new ArrayList<>();
		// Catches any exception that ends the slideshow thread; the handler is reset in finally so
		// later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> killed.add(e));
		try {
			init(banner(GREEN) + ",10000,center");
			applet.start();
			Thread thread = applet.t;
			Thread.sleep(300);
			applet.stop();
			thread.join(2000);
			assertFalse("stopped mid-transition, the thread does not wait out the delay", thread.isAlive());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals("the thread ends on its own", Collections.emptyList(), killed);
		// Uses 50 ms slides so the index changes quickly in each round.
		init(banner(RED) + ",50,noeffect", banner(BLUE) + ",50,noeffect");
		// Two rounds show that start after stop runs a new thread, and that index changes end once
		// it is stopped.
		for (int round = 0; round < 2; round++) {
			applet.start();
			Thread thread = applet.t;
			int first = applet.nIndex;
			for (long end = System.currentTimeMillis() + 10000; applet.nIndex == first; Thread.sleep(10))
				assertTrue("slideshow did not advance", System.currentTimeMillis() < end);
			applet.stop();
			thread.join(5000);
			assertFalse(thread.isAlive());
			int stopped = applet.nIndex;
			Thread.sleep(300);
			assertEquals(stopped, applet.nIndex);
		}
	}

	@Test public void malformedEntryIsSkippedAndSlidesWrap() throws Exception {
		// The middle entry has no valid URL, so the test expects it reported as index 1 and left
		// out of every list.
		init(banner(RED) + ",100,left,http://localhost/a.html", "no url,200,top", banner(BLUE) + ",300,center");
		assertTrue(out.toString().contains("Image URL malformed 1"));
		assertEquals(2, applet.imgs.size());
		assertEquals(Arrays.asList(100L, 300L), applet.delays);
		assertEquals(Arrays.asList("left", "center"), applet.effects);
		assertEquals(Arrays.asList("http://localhost/a.html", NO_TARGET), applet.destURLs);
		applet.nextSlide();
		assertEquals(1, applet.nIndex);
		assertEquals("center", applet.sCurrentEffect);
		// Slide 1 carries NO_TARGET, so a release must open nothing.
		send(MouseEvent.MOUSE_RELEASED);
		assertEquals("the placeholder sentence opens nothing", 0, opened.size());
		applet.nextSlide();
		assertEquals(0, applet.nIndex);
		assertEquals(100L, applet.lCurrentDelay);
		assertEquals("http://localhost/a.html", applet.sCurrentDest);
	}

	@Test public void missingCountPrintsAndExits() {
		// Allows everything except exit, turning System.exit into an exception that carries its
		// status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			applet.init();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(out.toString().contains("Please specify the count parameter"));
	}
}
