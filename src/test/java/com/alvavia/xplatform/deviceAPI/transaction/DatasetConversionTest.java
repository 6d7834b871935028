/*
 * Checks that datasets keep their content when converted between the XML, SSV, binary, zlib and
 * CSV forms. The fixtures XML and SSV describe the same datasets and are also used by
 * HybridTransactionTest. xml() builds a whole document around given parameters, and ssv() turns
 * printable separators into the control chars. readBinary parses the binary form through small
 * reads on its own thread, with a time limit.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sz.fspmobile.AppTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DatasetConversionTest extends AppTest {

	/**
	 * Written with single quotes, which xml() swaps for double quotes; a fixture value holding a
	 * single quote would be changed too.
	 */
	static final String HEAD = "<?xml version='1.0' encoding='utf-8'?><Root xmlns='http://www.alvavia.com/platform/Dataset' ver='5000'>";

	static final String DATASETS = "<Dataset id='ds1'><ColumnInfo><Column id='c1' size='10' type='STRING'/><Column id='c2' size='4' type='INT' prop='summ'/>"
			+ "<Column id='c3' size='5' type='BLOB'/><Column id='c4' size='8' type='DECIMAL'/><Column id='c5' size='8' type='DATE'/></ColumnInfo><Rows>"
			+ "<Row><Col id='c1'>n1</Col><Col id='c2'></Col><Col id='c3'>n3</Col><Col id='c4'>1.5</Col><Col id='c5'>20240406</Col></Row>"
			+ "<Row type='insert'><Col id='c1'>i1</Col><Col id='c2'>42</Col><Col id='c3'>i3</Col><Col id='c4'>-2.25</Col><Col id='c5'>20231231</Col></Row>"
			+ "<Row type='update'><Col id='c1'>u1</Col><Col id='c2'>7</Col><Col id='c3'>u3</Col><Col id='c4'>12.5</Col><Col id='c5'>20240101</Col>"
			+ "<OrgRow><Col id='c1'>o1</Col><Col id='c2'>6</Col><Col id='c3'>o3</Col><Col id='c4'>0.5</Col><Col id='c5'>20240102</Col></OrgRow></Row>"
			+ "<Row type='delete'><Col id='c1'>d1</Col><Col id='c2'>-3</Col><Col id='c3'>d3</Col><Col id='c4'>100.0</Col><Col id='c5'>19991231</Col></Row></Rows></Dataset>"
			+ "<Dataset id='ds2'><ColumnInfo><Column id='k' size='4' type='STRING'/><Column id='v' size='8' type='STRING'/>"
			+ "</ColumnInfo><Rows><Row><Col id='k'>x</Col><Col id='v'></Col></Row></Rows></Dataset></Root>";

	/** Two datasets, typed columns, rows of each type, empty values (one last in its row), as Root.toXML writes them; a parameter named like a row's type. */
	public static final String XML = xml("<Parameters><Parameter id='Name'>1</Parameter><Parameter id='b'>two</Parameter></Parameters>");

	/** XML as the binary form gives it back: that has one float type, so DECIMAL comes back FLOAT. */
	public static final String XML_FROM_BINARY = XML.replace("DECIMAL", "FLOAT");

	/** The datasets of XML as the runtime writes SSV (~ record separator, | unit separator). */
	public static final String SSV_DATASETS = ssv("Dataset:ds1~_RowType_|c1:STRING(10)|c2:INT(4):summ|c3:BLOB(5)|c4:DECIMAL(8)|c5:DATE(8)~"
			+ "N|n1||n3|1.5|20240406~I|i1|42|i3|-2.25|20231231~U|u1|7|u3|12.5|20240101~O|o1|6|o3|0.5|20240102~D|d1|-3|d3|100.0|19991231~"
			+ "Dataset:ds2~_RowType_|k:STRING(4)|v:STRING(8)~N|x|~");

	public static final String SSV = ssv("SSV:utf-8~Name=1|b=two~") + SSV_DATASETS;

	public static String xml(String parameters) {
		return (HEAD + parameters + DATASETS).replace('\'', '"');
	}

	public static String ssv(String text) {
		// The fixtures are written with ~ and |. Any literal ~ or | in the text is therefore
		// turned into a separator as well.
		return text.replace('~', '\u001e').replace('|', '\u001f');
	}

	/** Reads the binary form as it comes from a network, a few bytes at a time; fails if the reading does not end. */
	public static Root readBinary(byte[] bytes) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 3 bytes, so the parser must cope with values split
				// across reads.
				return super.read(b, off, Math.min(len, 3));
			}

			@Override
			public synchronized int available() {
				// available() is capped the same way, so the parser cannot count on a whole block
				// being reported.
				return Math.min(super.available(), 3);
			}
		});
		// The first two bytes are read as a short and handed to parse along with the stream.
		FutureTask<Root> parse = new FutureTask<Root>(() -> BinaryParser.getInstance().parse(in, in.readShort()));
		Thread reader = new Thread(parse);
		// Daemon thread, so a parse that never ends does not keep the JVM alive; get throws
		// TimeoutException after WAIT.
		reader.setDaemon(true);
		reader.start();
		return parse.get(WAIT, TimeUnit.MILLISECONDS);
	}

	@Test
	public void datasetsSurviveEachRoundTrip() throws Exception {
		// XMLParser, XML2Parser and SSVParser reading toSSV's output must all give back the same
		// XML text.
		Root root = XMLParser.getInstance().parse(XML);
		assertEquals(XML, root.toXML());
		assertEquals(XML, XML2Parser.getInstance().parse(XML).toXML());
		assertEquals(XML, SSVParser.getInstance().parse(root.toSSV()).toXML());
		StringBuilder ssv = new StringBuilder();
		// The streaming parseOut from UTF-8 bytes must write the same SSV text as toSSV.
		XML2Parser.getInstance().parseOut(new ByteArrayInputStream(XML.getBytes("UTF-8")), ssv);
		assertEquals(root.toSSV(), ssv.toString());

		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		root.toBinary(new DataOutputStream(binary));
		// toBinaryString holds one char per byte, so encoding it as ISO-8859-1 gives the same
		// bytes as toBinary.
		assertArrayEquals(binary.toByteArray(), root.toBinaryString().getBytes("ISO-8859-1"));
		assertEquals(XML_FROM_BINARY, readBinary(binary.toByteArray()).toXML());
		ByteArrayOutputStream fromSsv = new ByteArrayOutputStream();
		// SSV is converted straight to the binary form, without building a Root first.
		SSVParser.getInstance().parseOut(SSV, fromSsv);
		assertEquals(XML_FROM_BINARY, readBinary(fromSsv.toByteArray()).toXML());
		fromSsv.reset();
		// A non-ASCII column id and sumtext check multi-byte UTF-8 text in the binary form; the
		// fourth header field becomes the sumtext attribute.
		String korean = ssv("SSV:utf-8~Dataset:t~_RowType_|합:STRING(4):text:합계|v:STRING(2)~N|x|y~");
		SSVParser.getInstance().parseOut(korean, fromSsv);
		String koreanXml = ("<?xml version='1.0' encoding='utf-8'?><Root xmlns='http://www.alvavia.com/platform/Dataset' ver='5000'><Dataset id='t'><ColumnInfo>"
				+ "<Column id='합' size='4' type='STRING' prop='text' sumtext='합계'/><Column id='v' size='2' type='STRING'/></ColumnInfo>"
				+ "<Rows><Row><Col id='합'>x</Col><Col id='v'>y</Col></Row></Rows></Dataset></Root>").replace('\'', '"');
		assertEquals(koreanXml, readBinary(fromSsv.toByteArray()).toXML());
		fromSsv.reset();
		// The same document reaches the binary form from XML and must read back identically.
		XMLParser.getInstance().parse(koreanXml).toBinary(new DataOutputStream(fromSsv));
		assertEquals(koreanXml, readBinary(fromSsv.toByteArray()).toXML());

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZlibByteEncoder encoder = new ZlibByteEncoder(zipped);
		encoder.write(binary.toByteArray());
		// The encoder is closed before its output is read, so all compressed bytes have been
		// written to zipped.
		encoder.close();
		// The compressed stream must start with these two fixed bytes.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xAD}, java.util.Arrays.copyOf(zipped.toByteArray(), 2));
		ZlibByteDecoder decoder = new ZlibByteDecoder(new ByteArrayInputStream(zipped.toByteArray()));
		// Decoding must give back exactly the uncompressed binary bytes.
		assertArrayEquals(binary.toByteArray(), decoder.readAllBytes());
	}

	@Test
	public void binaryValuesReadWhole() throws Exception {
		// parameter block and text lengths in the 4-byte form, an INT whose low half has its top bit set
		byte[] bytes = {(byte) 0xFE, 0x10, 0x13, (byte) 0x88, (byte) 0x80, 0, 0, 22, 0, 2,
				0, 1, 'n', 0, 3, 0, 0, (byte) 0x9C, 0x40, 0, 1, 's', 0, 21, (byte) 0x80, 0, 0, 2, 'h', 'i'};
		String xml = readBinary(bytes).toXML();
		// Both parameters must come out whole, with no truncation of the number or the text.
		assertTrue(xml, xml.contains("<Parameter id=\"n\">40000</Parameter><Parameter id=\"s\">hi</Parameter>"));

		ByteArrayOutputStream four = new ByteArrayOutputStream();
		TransactionUtils.writeLong(0x12345678L, new DataOutputStream(four));
		// writeLong writes four bytes, which readLongFromByte reads back from offset 0.
		assertEquals(0x12345678L, TransactionUtils.readLongFromByte(four.toByteArray(), 0));
		byte[] eight = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
		// readDoubleFromByte gives the eight bytes as one big-endian long.
		assertEquals(0x123456789ABCDEF0L, TransactionUtils.readDoubleFromByte(eight, 0));
		// printDouble shows the IEEE bits of 1.0 in hex, and printByte shows -1 as two hex digits.
		assertEquals("3ff0000000000000 ff", BinaryParser.printDouble(1.0) + " " + BinaryParser.printByte((byte) -1));
	}

	@Test
	public void csvRowsGetTheirValues() {
		// Tabs separate records and commas separate values; the trailing comma in "N,p," gives an
		// empty last value.
		Root root = CSVParser.getInstance().parse("CSV:utf-8\ta=1,b=two\tDataset:ds\tk:STRING(4),v:STRING(8)\tN,x,y\tN,p,");
		assertEquals(("<?xml version='1.0' encoding='utf-8'?><Root xmlns='http://www.alvavia.com/platform/Dataset' ver='5000'>"
				+ "<Parameters><Parameter id='a'>1</Parameter><Parameter id='b'>two</Parameter></Parameters><Dataset id='ds'>"
				+ "<ColumnInfo><Column id='k' size='4' type='STRING'/><Column id='v' size='8' type='STRING'/></ColumnInfo><Rows>"
				+ "<Row><Col id='k'>x</Col><Col id='v'>y</Col></Row><Row><Col id='k'>p</Col><Col id='v'></Col></Row></Rows>"
				+ "</Dataset></Root>").replace('\'', '"'), root.toXML());
	}
}
