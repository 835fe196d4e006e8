package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;
import pss.com.google.gson.stream.JsonReader;

/**
 * JsonStreamer separates streams of JSON messages into discrete units via an
 * escaping scheme that allows an arbitrary byte sequence to be embedded
 * within a frame marked by &lt;newline&gt; bytes. For message "content"
 * (i.e., the body of a JSON message), the encoding passes bytes through and
 * escapes the delimiter bytes, turning them into a two-byte sequence:
 *
 * <pre>
 * <table>
 * <tbody>
 * <tr>
 * <td></td>
 * <td>Regular Sequence</td>
 * <td>Escape Sequence</td>
 * </tr>
 * <tr>
 * <td>Frame separator</td>
 * <td>&lt;0A&gt;</td>
 * <td>&lt;1B&gt;&lt;2A&gt;</td>
 * </tr>
 * <tr>
 * <td>Escape</td>
 * <td>&lt;1B&gt;</td>
 * <td>&lt;1B&gt;&lt;3B&gt;</td>
 * </tr>
 * <tr>
 * <td>Other content byte</td>
 * <td>&lt;byte&gt;</td>
 * <td>&lt;byte&gt;</td>
 * </tr>
 * </tbody>
 * </table>
 * <p/>
 * <em>escape(&lt;byte&gt;) = &lt;byte&gt; ^ &lt;20&gt;</em>
 * </pre>
 * </p>
 *
 * JsonStreamer uses Gson streaming to perform JSON marshalling and
 * unmarshalling.
 */
public class JsonStreamer {

    /** The log instance. */
    private static final Log LOG = Log.makeLog();

    /** The frame separator byte. */
    private static final byte FRAME_SEP = 0x0A;
    /**
     * The escape byte starts a two-byte sequence whose second byte is the original XOR
     * FRAME_ESC_XOR. For example, 0x0A is sent as 1B 2A and 0x1B as 1B 3B.
     */
    private static final byte FRAME_ESC = 0x1B;
    private static final byte FRAME_ESC_XOR = 0x20;

    /**
     * Output stream wrapper that filters for frame marking.
     */
    private static class OutputStreamFramer extends FilterOutputStream {

        /** Collect debug output for logging. */
        private StringBuffer debug = (LOG.doTrace() ? new StringBuffer() : null);

        /**
         * Create (wrap) an output stream framer on and output stream.
         * @param out output on which to mark frames
         */
        public OutputStreamFramer(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // Both the separator and the escape byte must be escaped. A raw 0x1B left in the
            // content would be read as the start of an escape and eat the byte after it.
            if (b == FRAME_SEP || b == FRAME_ESC) {
                out(FRAME_ESC);
                out((byte) (b ^ FRAME_ESC_XOR));
            } else {
                out((byte) b);
            }
        }

        /**
         * Begin a new frame by writing the frame separator byte to the
         * underlying output stream.
         * @throws IOException
         */
        public void newFrame() throws IOException {
            // The separator goes through out(), not write(), so it is never escaped. This is the
            // only place a raw 0x0A reaches the stream.
            out(FRAME_SEP);
        }

        /**
         * Just a frontend for output.  This method never escapes its output.
         * @param ch char to write
         * @throws IOException
         */
        private void out(byte ch) throws IOException {
            // Every byte reaches the wrapped stream here. Printable ASCII is logged as text and
            // anything else, including bytes at or above 0x80, which are negative as a byte, is
            // logged as <hh>.
            out.write(ch);
            if (debug != null) {
                if (ch >= 0x20 && ch <= 0x7E) {
                    debug.append((char) ch);
                } else {
                    debug.append(String.format("<%02x>", ch));
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Trace output is emitted only on flush, so one trace line covers everything written
            // since the previous flush.
            super.flush();
            if (debug != null && debug.length() > 0) {
                LOG.trace("Write: " + debug);
                debug.setLength(0);
            }
        }
    }

    /**
     * UTF-8 writer onto an <code>OutputStreamFramer</code> that can mark the
     * start of a new frame.
     */
    private static class FrameWriter extends OutputStreamWriter {
        OutputStreamFramer framer;

        /**
         * Construct a <code>FrameWriter</code> on a new
         * <code>OutputStreamFramer</code> wrapping the given stream.
         * @param os output stream to which frames are written
         * @throws IOException if there is an error writing to the stream
         */
        public FrameWriter(OutputStream os) throws IOException {
            this(os, new OutputStreamFramer(os));
        }

        public FrameWriter(OutputStream os, OutputStreamFramer framer) throws IOException {
            // Characters are UTF-8 encoded before framing, so escaping works on encoded bytes.
            // Multi-byte UTF-8 sequences use only bytes at or above 0x80 and never collide with
            // 0x0A or 0x1B.
            super(framer, "UTF-8");
            this.framer = framer;
            // An opening separator is written at construction. A reader starting unsynced can then
            // lock onto the very first message instead of discarding it.
            newFrame(false);
        }

        /**
         * Begin writing a new frame.  No frame end marker is actually needed,
         * as the framer writes the beginning of the <em>next</em> frame.  This
         * calls {@link OutputStreamFramer#newFrame()} which writes to the
         * underlying framed stream directly, so the internal buffer has to be
         * flushed first.
         * @param flush true to flush after adding frame separator; otherwise
         *              false
         * @throws IOException if there is an error writing to the stream
         */
        public void newFrame(boolean flush) throws IOException {
            // OutputStreamWriter keeps encoded bytes in its own buffer. Without draining it first,
            // the separator would reach the framer ahead of the message's last bytes and split the
            // message.
            callFlushBuffer();
            framer.newFrame();
            if (flush) {
                flush();
            }
        }

        /**
         * Flush the internal buffer of this <code>OutputStreamWriter</code>
         * without flushing the underlying stream.
         * <p/>
         * <code>flushBuffer</code> is not accessible from here, so it is
         * called via reflection.
         * @throws IOException if there is an error writing to the stream
         */
        private void callFlushBuffer() throws IOException {
            try {
                // Reflective access into the JDK can be refused on runtimes that restrict access
                // to java.base. That surfaces as a RuntimeException, which is turned into an
                // IOException below.
                Method method = OutputStreamWriter.class.getDeclaredMethod(
                        "flushBuffer");
                method.setAccessible(true);
                method.invoke(this);
            } catch (InvocationTargetException e) {
                // The original IOException is unwrapped so callers see the real I/O failure, not
                // the reflection wrapper.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new IOException("Error flushing writer internal buffer", e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Error flushing writer internal buffer", e);
            }
        }
    }

    /**
     * Message write puts messages onto an output stream from which individual
     * JSON messages on the receiving end can be read reliably.  Unlike {@link
     * MessageReader}, there is no equivalent to the <code>Iterator</code> to
     * loop over messages.  Individual message objects must be
     * <code>writeMessage</code>ed one at a time.
     */
    public static class MessageWriter {
        private Gson gson;
        private FrameWriter out;

        /**
         * Construct a <code>MessageWriter</code> initialized with the
         * specified <code>GsonBuilder</code>.
         * @param os output stream to which messages are marshalled
         * @param builder gson builder configured for proper marshalling of the
         *                target message type, or null if the message type is
         *                simple
         * @throws IOException if an error occurs writing to the stream
         */
        public MessageWriter(OutputStream os, GsonBuilder builder) throws IOException {
            if (builder == null) {
                gson = new Gson();
            } else {
                gson = builder.create();
            }
            out = new FrameWriter(os);
        }

        /**
         * Construct a <code>MessageWriter</code> for simple message types
         * (where GSON can marshal and unmarshal automatically).
         * This constructor is equivalent to
         * {@link #MessageWriter(OutputStream,GsonBuilder)} with a null
         * builder and is provided as a convenience.
         * @see #MessageWriter(OutputStream,GsonBuilder)
         * @param os output stream to which messages are marshalled
         * @throws IOException if an error occurs writing to the stream
         */
        public MessageWriter(OutputStream os) throws IOException {
            this(os, null);
        }

        /**
         * Send the JSON representation of a message object onto the underlying
         * output stream.  The appropriate frame separator will be written to
         * separate the message from its predecessor and any successive message
         * to follow.
         * @param o object to marshal to JSON and write onto the output stream
         * @param flush true to flush after adding frame separator; otherwise
         *              false
         * @throws IOException if an error occurs writing the next message
         */
        public void writeMessage(Object o, boolean flush) throws IOException {
            // A null o is written as the JSON literal null, which the reading side decodes as
            // null, the same value it uses to signal end of messages.
            gson.toJson(o, out);
            // The separator written after each message closes its frame. The reader does not end a
            // frame until it sees that separator.
            out.newFrame(flush);
        }

        /**
         * Close the message writer.  Since {@link #writeMessage(Object,boolean)}
         * always ends in a complete frame, this simply closes the output stream.
         * @throws IOException if an error occurs closing the stream
         */
        public void close() throws IOException {
            // Closing the writer flushes its buffer and closes the framer and the wrapped stream
            // with it.
            out.close();
        }
    }

    /**
     * Wraps an <code>InputStream</code> to provide a stream of frames, one of
     * which can be read at a time.
     */
    private static class InputFramer {

        /**
         * unsynced drops bytes until the first separator, synced delivers content bytes, and
         * synced_escape means the previous byte was FRAME_ESC.
         */
        private enum FramerState {
            unsynced,
            synced,
            synced_escape;
        }

        /** the backing input stream */
        private InputStream in;

        /** true when the input has been exhausted */
        private boolean endOfFile = false;

        /** current state of the unescaper */
        private FramerState state = FramerState.unsynced;

        /** number of bytes discarded due to lack of frame sync */
        private int discards;

        /**
         * Frame an existing <code>InputStream</code>.
         * @param in input stream to frame
         */
        protected InputFramer(InputStream in) {
            this.in = in;
        }

        /**
         * Construct an <code>InputStream</code> that allows accessing the next
         * frame marked in the underlying input stream.
         * @return next input stream (frame) or null if there is none
         */
        public InputStream nextFrame() {
            // null is returned only after some earlier frame stream has hit end of input.
            if (endOfFile) {
                return null;
            } else {
                // Every frame stream shares in, state and endOfFile with this framer. Frames must
                // be read one at a time and in order, and the separator that ends a frame is
                // already consumed.
                return new InputStream() {
                    /** end of frame marked? */
                    private boolean endOfFrame = false;

                    /** count of delivered characters */
                    private int charactersDelivered = 0;

                    /** debugging buffer */
                    private StringBuffer debug = new StringBuffer();

                    @Override
                    public int read() throws IOException {
                        while (!endOfFrame && !endOfFile) {
                            int ch = in.read();
                            // End of input ends the current frame and every later one.
                            endOfFile = (ch < 0);
                            if (debug != null) {
                                if (endOfFile) {
                                    log();
                                } else {
                                    if (ch >= 0x20 && ch <= 0x7E) {
                                        debug.append((char)ch);
                                    } else {
                                        debug.append(String.format("<%02x>", ch));
                                    }
                                }
                            }
                            // A message cut off by end of input reaches Gson as incomplete JSON.
                            if (endOfFile) {
                                return -1;
                            } else {
                                switch (state) {
                                    case unsynced:
                                        // Bytes before the first separator are counted and
                                        // discarded. The writer's opening separator provides that
                                        // sync point.
                                        if (ch == FRAME_SEP) {
                                            logDiscards();
                                            state = FramerState.synced;
                                        } else {
                                            discards++;
                                        }
                                        break;
                                    case synced:
                                        if (ch == FRAME_ESC) {
                                            state = FramerState.synced_escape;
                                        } else if (ch == FRAME_SEP) {
                                            // A separator ends the frame only after at least one
                                            // content byte has been delivered, so empty frames are
                                            // skipped. For example, with input 0A 0A {...} 0A, the
                                            // first 0A syncs, the second is ignored, and the third
                                            // ends the message.
                                            endOfFrame = (charactersDelivered > 0);
                                        } else {
                                            charactersDelivered++;
                                            return ch;
                                        }
                                        break;
                                    case synced_escape:
                                        state = FramerState.synced;
                                        charactersDelivered++;
                                        // Any byte after an escape is XORed back, for example 0x2A
                                        // to 0x0A and 0x3B to 0x1B. Other values are not checked.
                                        return ch ^ FRAME_ESC_XOR;
                                    default:
                                        throw new AssertionError();
                                }
                                if (endOfFrame) {
                                    log();
                                }
                            }
                        }
                        // Once the frame has ended, further reads return -1 without touching the
                        // wrapped stream, which leaves the next frame's bytes in place.
                        return -1;
                    }

                    @Override
                    public void close() throws IOException {
                        // Closing a frame only flushes the trace buffer. It does not close the
                        // wrapped stream.
                        log();
                    }

                    private void log() {
                        if (debug != null && debug.length() > 0) {
                            LOG.trace("Read: " + debug);
                            debug.setLength(0);
                        }
                    }
                };
            }
        }

        /**
         * Close the underlying input stream.
         * @throws IOException if there is an error closing the underlying
         *                     stream
         */
        public void close() throws IOException {
            // Discards are logged before closing so a count from an unsynced tail is not lost.
            logDiscards();
            in.close();
        }

        /**
         * Log discarded bytes and reset the count of discards.
         */
        private void logDiscards() {
            if (discards > 0) {
                LOG.warn("discarded " + discards + " bytes due to lack of frame sync");
                discards = 0;
            }
        }
    }

    /**
     * Message reader reassembles a stream of JSON messages into individual
     * frames, allowing the objects that comprise those messages to be read, one
     * at a time.
     */
    public static class MessageReader {
        /** JSON marshaller/unmarshaller object */
        private Gson gson;

        /** frame splitter */
        private InputFramer framer;

        /**
         * Construct a MessageReader reading messages from the specified
         * <code>InputStream</code>.
         * @param is input stream from which messages are read
         * @param builder gson builder configured for proper marshalling of the
         *                target message type, or null if the message type is
         *                simple
         */
        public MessageReader(InputStream is, GsonBuilder builder) {
            if (builder == null) {
                gson = new Gson();
            } else {
                gson = builder.create();
            }
            framer = new InputFramer(is);
        }

        /**
         * Construct a <code>MessageReader</code> for simple message types
         * (where GSON can marshal and unmarshal automatically).
         * This constructor is equivalent to
         * {@link #MessageReader(InputStream,GsonBuilder)} with a null builder
         * and is provided as a convenience.
         * @see #MessageReader(InputStream,GsonBuilder)
         * @param is input stream from which messages are read
         */
        public MessageReader(InputStream is) {
            this(is, null);
        }

        /**
         * Return the next message read from the input stream, or null if there
         * are no further messages.
         * @param clazz class the message contains
         * @return next message
         * @throws IOException if an error occurs reading from the stream
         */
        public <T> T readMessage(Class<T> clazz) throws IOException {
            InputStream frame = framer.nextFrame();
            if (frame == null) {
                return null;
            }
            // Decoding runs on the unescaped bytes of this frame only.
            InputStreamReader isr = new InputStreamReader(frame, "UTF-8");
            JsonReader in = new JsonReader(isr);
            try {
                // When the frame stream is empty because input has ended, Gson returns null. This
                // is the usual way readMessage signals that no messages remain.
                return gson.fromJson(in, clazz);
            } finally {
                // This closes only the frame stream, so the reader stays usable for the next
                // message.
                in.close();
            }
        }

        /**
         * Close the message reader and the underlying input stream.
         * @throws IOException if an error occurs closing the stream
         */
        public void close() throws IOException {
            framer.close();
        }

        /**
         * Return an iterable over JSON messages on the input stream.  The
         * reader is closed once no further message can be read.
         * @param clazz class the message contains
         * @return iterable over the messages in the input stream
         */
        public <T> Iterable<T> readMessages(final Class<T> clazz) {
            return new MessageIterable<T>(this, clazz);
        }
    }

    /**
     * Iterable over messages in an input stream.
     */
    private static class MessageIterable<T> implements Iterable<T> {

        /** enclosing reader */
        private MessageReader r;

        /** class to read */
        private Class<T> clazz;

        public MessageIterable(MessageReader r, Class<T> clazz) {
            this.r = r;
            this.clazz = clazz;
        }

        public Iterator<T> iterator() {
            return new MessageIterator<T>(this);
        }

        private T readMessage() throws IOException {
            T obj = r.readMessage(clazz);
            if (obj == null) {
                // The reader closes itself as soon as a read yields null, so a second iteration
                // finds it closed.
                close();
            }
            return obj;
        }

        public void close() throws IOException {
            r.close();
        }
    };

    /**
     * Allows iterating over data elements.
     */
    private static class MessageIterator<T> implements Iterator<T> {

        /** enclosing iterable */
        private MessageIterable<T> i;

        /** next message */
        private T next;

        public MessageIterator(MessageIterable<T> i) {
            this.i = i;
        }

        public boolean hasNext() {
            // The message is read ahead and held until next(). A failed read is reported as no
            // further elements.
            if (next == null) {
                try {
                    next = i.readMessage();
                } catch (IOException e) {
                    // if the stream is closed and we cannot continue to read
                    // messages, hasNext is simply false
                }
            }
            return (next != null);
        }

        public T next() {
            try {
                T m;
                if (next != null) {
                    m = next;
                    next = null;
                } else {
                    m = i.readMessage();
                }
                if (m == null) {
                    throw new NoSuchElementException();
                } else {
                    return m;
                }
            } catch (IOException e) {
                // Iterator.next cannot throw checked exceptions, so I/O failures appear as
                // NoSuchElementException.
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Simple message following the JsonStreamer protocol.
     */
    protected static class TestMessage {
        /**
         * The counter is static, so sequence numbers are unique across all instances in the JVM
         * and start at 0.
         */
        private static AtomicInteger nextSequenceNumber = new AtomicInteger();
        private int sequenceNumber;
        private long timestamp;

        /**
         * Instances made through this constructor keep sequenceNumber and timestamp at 0 unless
         * Gson fills them.
         */
        protected TestMessage() {
        }

        public TestMessage(long timestamp) {
            this.sequenceNumber = nextSequenceNumber.getAndIncrement();
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + ": " + sequenceNumber + " - " +
                    timestamp;
        }
    }
}
