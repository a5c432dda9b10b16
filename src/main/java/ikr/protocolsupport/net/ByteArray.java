/*
 * Keeps byte chunks in append order without copying them, so changes made later to an appended
 * array show up in the result. size() walks every chunk on each call. getAllBytes() concatenates
 * all chunks into a fresh array, and merge() replaces the list with that single array.
 */
package ikr.protocolsupport.net;

import java.util.Iterator;
import java.util.LinkedList;

public class ByteArray {

private LinkedList<byte[]> data = new LinkedList<byte[]>();

public ByteArray() {
	
}

public ByteArray(byte[] data) {
	this();
	append(data);
}

public void append(byte[] dataToAppend) {
	// Null chunks are dropped, so a null passed to the constructor gives an empty array of size 0.
	if (dataToAppend!=null) {
		data.add(dataToAppend);
	}
}

public int size() {
	int size = 0;
	for (byte[] block : data) {
		size += block.length;
	}
	return size;
}

public void merge() {
	byte[] mergedbytes = getAllBytes();
	data = new LinkedList<byte[]>();
	data.add(mergedbytes);
}

public byte[] getAllBytes() {
	byte[] allBytes = new byte[size()];
	Iterator<byte[]> it = data.iterator();
	int pointer = 0;
	while (it.hasNext()) {
		byte[] block = it.next();
		System.arraycopy(block, 0, allBytes, pointer, block.length);
		pointer+= block.length;
	}
	return allBytes;
}

}
