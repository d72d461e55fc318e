package com.rennono.BatSounds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for a SHOUTcast-style streaming server, which can't be had here. It listens on this
 * machine only, on a port chosen when it starts, loops its audio to every client of the stream and
 * serves the stats page /7.html from its own state: the listeners are its open stream connections,
 * with the unique addresses among them, the peak, the configured maximum and bitrate, and the
 * current song.
 */
public final class StreamServer {
	private final byte[] audio;
	private final int bitrate;
	private final int maxListeners;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;
	private volatile String song = "";
	private HttpServer server;
	private ExecutorService threads;

	public StreamServer(byte[] audio, int bitrate, int maxListeners) {
		this.audio = audio;
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
	}

	public void setSong(String song) {
		this.song = song;
	}

	/** Starts listening and gives the stream's url. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		threads = Executors.newCachedThreadPool();
		server.setExecutor(threads);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				stream(exchange);
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = ("<html><body>" + stats() + "</body></html>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private synchronized String stats() {
		String title = song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The second field is always 1 here, whereas a SHOUTcast server reports 0 there when no
		// source is connected.
		return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + new HashSet<>(listeners).size() + ","
				+ bitrate + "," + title;
	}

	/** Sends the audio over and over at the bitrate's pace until the client goes or the server stops. */
	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (listeners.size() >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int offset = 0;
			while (!Thread.currentThread().isInterrupted()) {
				int length = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, length);
				out.flush();
				offset = (offset + length) % audio.length;
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException ex) {
			// the client went away, or the server stopped
		}
		finally {
			synchronized (this) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}
}
