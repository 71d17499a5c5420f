package org.example.kardgame.gameplay.record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal QuickTime .mov muxer for a JPEG image stream.
 *
 * Layout: ftyp, mdat (passthrough JPEGs), moov at end (sample offsets via co64). No audio. The video
 * track is expressed in milliseconds (timescale 1000) with per-frame durations in stts.
 */
final class MovWriter implements AutoCloseable {

    /**
     * The media header also uses this timescale, so each stts duration is a count of milliseconds.
     */
    private static final int TIMESCALE = 1000; // 1 unit = 1 ms

    private final java.io.RandomAccessFile out;
    private final int width;
    private final int height;
    private final long mdatStart;
    private final List<Long> offsets = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();

    MovWriter(Path file, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        this.out = new java.io.RandomAccessFile(file.toFile(), "rw");
        // Truncate first so an existing longer file leaves no stale bytes after the new moov.
        out.setLength(0);
        // ftyp
        out.writeInt(20);
        // The size 20 above covers the whole ftyp: 4 size, 4 type, 4 major brand, 4 minor version
        // and one 4-byte compatible brand.
        out.write(ascii("ftyp"));
        out.write(ascii("qt  "));
        out.writeInt(0x00000200);
        out.write(ascii("qt  "));
        // mdat header (size patched on close)
        mdatStart = out.getFilePointer();
        // A size of 1 means a 64-bit size follows the type, so the mdat header is 16 bytes and the
        // first frame starts at mdatStart + 16.
        out.writeInt(1);                    // extended-size flag
        out.write(ascii("mdat"));
        out.writeLong(0);                   // extended 64-bit size placeholder
    }

    /** Append one JPEG frame, shown for {@code durationMs} ms. Returns its file offset. */
    synchronized long addFrame(byte[] jpeg, int durationMs) throws IOException {
        // Offsets are absolute file positions and go straight into co64, so nothing may seek away
        // between frames before close.
        long at = out.getFilePointer();
        out.write(jpeg);
        offsets.add(at);
        sizes.add(jpeg.length);
        // Durations are clamped to at least 1 ms, so zero or negative input never gives a
        // zero-length sample.
        durations.add(Math.max(1, durationMs));
        return at;
    }

    /** Set the duration of the most recent frame. */
    synchronized void setLastDuration(int durationMs) {
        // Does nothing if no frame has been added yet.
        if (!durations.isEmpty()) durations.set(durations.size() - 1, Math.max(1, durationMs));
    }

    int frameCount() { return sizes.size(); }

    @Override
    public synchronized void close() throws IOException {
        // The pointer is still at the end of the last frame. Three 1000-byte frames give 3016,
        // because the mdat size counts its 16-byte header.
        long mdatEnd = out.getFilePointer();
        // Skip the 4-byte size field (1) and the 'mdat' type to reach the 64-bit size.
        out.seek(mdatStart + 8);
        out.writeLong(mdatEnd - mdatStart); // patch real mdat size
        out.seek(mdatEnd);
        // moov goes last because the sample tables are only complete once every frame is written.
        out.write(moov());
        out.close();
    }

    // ---------- moov ----------
    private byte[] moov() throws IOException {
        long total = 0;
        for (int d : durations) total += d;
        // The header duration fields are 32-bit, so the total is capped at Integer.MAX_VALUE ms,
        // about 24.8 days.
        int dur = (int) Math.min(Integer.MAX_VALUE, total);
        return atom("moov",
                mvhd(dur),
                atom("trak",
                        tkhd(dur),
                        atom("mdia",
                                mdhd(dur),
                                hdlr("mhlr", "vide", "VideoHandler"),
                                atom("minf",
                                        vmhd(),
                                        hdlr("dhlr", "alis", "DataHandler"),
                                        dinf(),
                                        atom("stbl", stsd(), stts(), stsc(), stsz(), co64())))));
    }

    private byte[] mvhd(int dur) throws IOException {
        Buf b = new Buf();
        // Version/flags, creation time and modification time, all zero.
        b.i(0).i(0).i(0);
        b.i(TIMESCALE).i(dur);
        // Preferred rate 1.0 (16.16), volume 1.0 (8.8), then 10 reserved bytes.
        b.i(0x00010000).s(0x0100).zeros(10);
        matrix(b);
        b.i(0).i(0).i(0).i(0).i(0).i(0); // preview, poster, selection and current times
        // Only track 1 exists, so the next free ID is 2.
        b.i(2); // next_track_ID
        return b.atom("mvhd");
    }

    private byte[] tkhd(int dur) throws IOException {
        Buf b = new Buf();
        b.i(0x0000000F); // flags: enabled|in-movie|in-preview|in-poster
        b.i(0).i(0);
        b.i(1);          // track id
        b.i(0);          // reserved
        b.i(dur);        // duration (movie timescale)
        b.zeros(8);      // reserved
        b.s(0).s(0).s(0).s(0); // layer, group, volume, reserved
        matrix(b);
        // Track width and height in 16.16 fixed point.
        b.i(width << 16).i(height << 16);
        return b.atom("tkhd");
    }

    private byte[] mdhd(int dur) throws IOException {
        Buf b = new Buf();
        b.i(0).i(0).i(0);
        b.i(TIMESCALE).i(dur);
        b.s(0).s(0); // language, quality
        return b.atom("mdhd");
    }

    /** QuickTime handler ref atom ('hdlr'). */
    private byte[] hdlr(String type, String subtype, String name) throws IOException {
        Buf b = new Buf();
        b.i(0);
        b.raw(ascii(type));       // component type
        b.raw(ascii(subtype));    // component subtype
        b.i(0);                   // manufacturer
        b.i(0);                   // flags
        b.i(0);                   // flags mask
        // Pascal-style length byte, so the name must be ASCII and shorter than 256 characters.
        b.d.writeByte(name.length());
        b.raw(ascii(name));       // QuickTime pascal-style name
        return b.atom("hdlr");
    }

    private byte[] vmhd() throws IOException {
        Buf b = new Buf();
        b.i(0x00000001).s(0x0040).s(0x8000).s(0x8000).s(0x8000); // graphics mode, opcolor
        return b.atom("vmhd");
    }

    private byte[] dinf() throws IOException {
        Buf ref = new Buf();
        ref.i(0).i(1);
        // 12 bytes is just size, type and version/flags; flag 1 means the media data is in this
        // file, so no alias data follows.
        ref.i(12).raw(ascii("alis")).i(1); // self-contained alias entry
        return atom("dinf", ref.atom("dref"));
    }

    private byte[] stsd() throws IOException {
        Buf e = new Buf();
        // Data reference index 1 points at the single dref entry.
        e.zeros(6).s(1);      // reserved, data_ref_index
        e.s(0).s(0);          // version, revision
        e.raw(ascii("appl")); // vendor
        e.i(0);               // temporal quality
        e.i(512);             // spatial quality
        e.s(width).s(height);
        e.i(0x00480000).i(0x00480000); // 72 dpi
        e.i(0);               // data size
        e.s(1);               // frame count
        // The compressor name is a fixed 32-byte field: a length byte, then up to 31 characters,
        // zero-padded.
        byte[] name = new byte[32];
        byte[] n = ascii("Photo - JPEG");
        name[0] = (byte) n.length;
        System.arraycopy(n, 0, name, 1, n.length);
        e.raw(name);
        e.s(24);              // depth
        e.s(0xFFFF);          // ctab id (none)
        byte[] entry = e.atom("jpeg"); // Photo-JPEG format FourCC

        Buf b = new Buf();
        b.i(0).i(1);
        b.raw(entry);
        return b.atom("stsd");
    }

    private byte[] stts() throws IOException {
        // run-length encode consecutive equal durations
        List<int[]> runs = new ArrayList<>(); // {count, duration}
        for (int d : durations) {
            // Example: durations 40, 40, 40, 100 become the runs {3, 40} and {1, 100}.
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == d) runs.get(runs.size() - 1)[0]++;
            else runs.add(new int[]{1, d});
        }
        Buf b = new Buf();
        // With no frames this writes a table with zero entries.
        b.i(0).i(runs.size());
        for (int[] r : runs) b.i(r[0]).i(r[1]);
        return b.atom("stts");
    }

    private byte[] stsc() throws IOException {
        Buf b = new Buf();
        b.i(0).i(1);      // version, entry count
        // One sample per chunk, so every frame is its own chunk and co64 needs exactly one offset
        // per frame.
        b.i(1).i(1).i(1); // first_chunk, samples_per_chunk, description_id
        return b.atom("stsc");
    }

    private byte[] stsz() throws IOException {
        Buf b = new Buf();
        b.i(0).i(0); // version, sample_size(0 => per-sample table)
        b.i(sizes.size());
        for (int s : sizes) b.i(s);
        return b.atom("stsz");
    }

    private byte[] co64() throws IOException {
        Buf b = new Buf();
        // 64-bit chunk offsets keep frames past 4 GiB addressable.
        b.i(0).i(offsets.size());
        for (long o : offsets) b.d.writeLong(o);
        return b.atom("co64");
    }

    // ---------- helpers ----------
    private static void matrix(Buf b) throws IOException {
        // Identity matrix. The last term, 0x40000000, is 1.0 in 2.30 fixed point; the other
        // diagonal terms are 16.16.
        b.i(0x00010000).i(0).i(0);
        b.i(0).i(0x00010000).i(0);
        b.i(0).i(0).i(0x40000000);
    }

    private static byte[] atom(String type, byte[]... children) throws IOException {
        Buf b = new Buf();
        for (byte[] c : children) b.raw(c);
        return b.atom(type);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Byte buffer with size/type "atom" framing. */
    private static final class Buf {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        final java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);

        Buf i(int v) throws IOException { d.writeInt(v); return this; }
        Buf s(int v) throws IOException { d.writeShort(v); return this; }
        Buf raw(byte[] v) throws IOException { d.write(v); return this; }
        Buf zeros(int n) throws IOException { d.write(new byte[n]); return this; }

        byte[] atom(String type) throws IOException {
            byte[] body = bytes.toByteArray();
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(body.length + 8);
            java.io.DataOutputStream od = new java.io.DataOutputStream(o);
            // The 32-bit size includes this 8-byte header, so an atom built here must stay below
            // 2^31 bytes. Only mdat uses the 64-bit form.
            od.writeInt(body.length + 8);
            od.write(ascii(type));
            od.write(body);
            return o.toByteArray();
        }
    }
}
