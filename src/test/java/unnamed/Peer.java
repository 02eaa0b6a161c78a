package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second user for tests: another client of the stand-in server speaking the same packets over
 * TCP. Replies come back from send; pushes are collected for await.
 */
public final class Peer implements AutoCloseable {
	private final Socket socket;
	private final DataOutputStream out;
	private final LinkedBlockingQueue<ImRequest> replies = new LinkedBlockingQueue<>();
	public final List<ImRequest> pushes = new ArrayList<>();

	public Peer(final int port) throws Exception {
		this.socket = new Socket("localhost", port);
		this.out = new DataOutputStream(this.socket.getOutputStream());
		final DataInputStream in = new DataInputStream(this.socket.getInputStream());
		final Thread reader = new Thread(() -> {
			try {
				while (true) {
					final ImRequest p = ImRequest.read(in);
					if (p.type == 0 || p.type == 1) {
						this.replies.add(p);
					} else {
						synchronized (this.pushes) {
							this.pushes.add(p);
						}
					}
				}
			} catch (Exception ex) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends a request of id/value pairs and returns its reply. */
	public ImRequest send(final int type, final Object... pairs) throws Exception {
		final ImRequest r = new ImRequest((short) type);
		for (int i = 0; i < pairs.length; i += 2) {
			r.add(pairs[i + 1] instanceof Byte ? new Attribute((Integer) pairs[i], (Byte) pairs[i + 1]) : new Attribute((Integer) pairs[i], String.valueOf(pairs[i + 1])));
		}
		r.write(this.out);
		this.out.flush();
		final ImRequest reply = this.replies.poll(10, TimeUnit.SECONDS);
		if (reply == null) {
			throw new AssertionError("no reply to " + type);
		}
		return reply;
	}

	/** Registers and logs in a user; the reply must be OK. */
	public Peer user(final String name, final String password) throws Exception {
		send(201, 2, name, 5, password, 6, "0811" + Math.abs(name.hashCode() % 100000));
		ok(send(200, 2, name, 5, password));
		return this;
	}

	public static ImRequest ok(final ImRequest reply) {
		if (reply.type != 1) {
			throw new AssertionError("refused: " + reply.getString(1));
		}
		return reply;
	}

	/** Waits for a push of this type whose attribute id holds this text (id 0: any). */
	public ImRequest await(final int type, final int id, final String text) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			synchronized (this.pushes) {
				for (ImRequest p : this.pushes) {
					if (p.type == type && (id == 0 || text.equals(p.getString(id)))) {
						this.pushes.remove(p);
						return p;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no push " + type);
	}

	public void close() throws Exception {
		this.socket.close();
	}
}
