/*
 * Reads entries from a packed content file: a .con file begins with a 16-byte header of mark,
 * flags, count and maximum size, and the matching .idx file has a header of the same size followed
 * by count+1 int offsets into the .con. Initialize must succeed before the getters, which read the
 * header and index loaded there; Uninitialize drops them again.
 */
package qisi.bdc;

import Util.Util_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CDictCon {
	final static int DICT_MARK = 0x1115;
	final static int FLAG_UNICODE = 1;
	final static int FLAG_4ALIGN = 2;

	private class FHEADER {
		static final int SIZE = 16;
		int dwMark;
		int dwFlag;
		int nCount;
		int nMaxSz;
	}
	
	RandomAccessFile m_fContent = null;
	FHEADER m_pHeader = null;
	byte[] m_Index = null;

	/**
	 * Accepts the pair only when the mark equals DICT_MARK and the index length matches the count:
	 * a 32-byte .idx gives (32-16)/4-1 = 3 entries. Any mismatch or IOException releases what was
	 * opened and returns false.
	 */
	boolean Initialize(String szPathNameNoExt) {
		try {
			m_fContent = new RandomAccessFile(szPathNameNoExt + ".con", "r");
			m_pHeader = new FHEADER();
			byte[] bytes = new byte[FHEADER.SIZE];
			m_fContent.read(bytes);
			m_pHeader.dwMark = Util_2.getIntFromBytes(bytes, 0);
			m_pHeader.dwFlag = Util_2.getIntFromBytes(bytes, 4);
			m_pHeader.nCount = Util_2.getIntFromBytes(bytes, 8);
			m_pHeader.nMaxSz = Util_2.getIntFromBytes(bytes, 12);
			if (m_pHeader.dwMark == DICT_MARK) {
				File fIndex = new File(szPathNameNoExt + ".idx");
				int fSize = (int) fIndex.length();
				// index file: header followed by nCount + 1 offsets
				int nCount = (fSize - FHEADER.SIZE) / 4 - 1;
				if (m_pHeader.nCount == nCount) {
					FileInputStream is = new FileInputStream(fIndex);
					m_Index = new byte[fSize];
					is.read(m_Index);
					is.close();
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Uninitialize();
		return false;
	}

	boolean Uninitialize() {
		if (m_fContent != null)
			try {
				m_fContent.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		m_fContent = null;
		m_pHeader = null;
		m_Index = null;
		return true;
	}

	boolean IsValid() {
		return m_pHeader != null;
	}

	/**
	 * Requires a successful Initialize, since m_pHeader is null otherwise.
	 */
	public int GetLast() {
		return m_pHeader.nCount;
	}

	public int GetMaxSize() {
		return m_pHeader.nMaxSz;
	}
	
	public int GetCount() {
		return m_pHeader.nCount;
	}

	/**
	 * Entry i spans the bytes between offsets i and i+1: for index 2 the ints at bytes 24 and 28
	 * of the index give its start and end in the .con. An index outside 0 to count-1 or a read
	 * error returns null.
	 */
	public byte[] GetContent(int iIndex) {
		if (iIndex >= 0 && iIndex < m_pHeader.nCount) {
			int nOffset = iIndex * 4 + FHEADER.SIZE;
			int nFirst = Util_2.getIntFromBytes(m_Index, nOffset);
			int nSecond = Util_2.getIntFromBytes(m_Index, nOffset + 4);
			int nSize = nSecond - nFirst;
			try {
				m_fContent.seek(nFirst);
				byte[] bs = new byte[nSize];
				m_fContent.read(bs);
				return bs;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
