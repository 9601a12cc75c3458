/*
 * Stores a sequence of byte records in two files opened from one base path: a .var file holds the
 * records back to back, each padded to a multiple of four bytes, and a .idx file holds one int
 * offset per record boundary. Both files start with the same five-int header, which is kept in
 * m_pHeader and written to both by SaveHeader when m_bModified is set. Initialize must run first;
 * records are then appended by ContentAdd or the Pump methods, read by GetContent or overwritten
 * by ContentSet, and Uninitialize saves the header and closes both files.
 */
package qisi.bdc;

import Util.Util_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class CDictVar {
	/**
	 * Five-int header at offset 0 of both files; SIZE is its length in bytes, so the first index
	 * offset sits at byte 20 of .idx.
	 */
	private class FHEADER {
		final static int SIZE=4+4+4+4+4;
		
		int dwMark;
		int dwFlag;
		/**
		 * Number of completed pump batches, raised only by PumpStr and PumpRaw.
		 */
		int nPumpN;
		int nCount;
		/**
		 * Largest unpadded size passed to ContentAdd; ContentSet does not update it.
		 */
		int nMaxSz;
	}
	
	final static int DICT_MARK=0x1115;
	final static int FLAG_UNICODE=0x01;
	final static int FLAG_4ALIGN=0x02;
	
	
	FHEADER m_pHeader=null;
	boolean m_bModified=false;
	
	RandomAccessFile m_rfIndex=null;
	RandomAccessFile m_rfContent=null;
	
	public boolean Initialize(String szPathNameNoExt) {
		boolean bSuccess=true;
		final String EXTIDX=".idx";
		final String EXTVAR=".var";
		
		File fIdx=new File(szPathNameNoExt+EXTIDX);
		File fVar=new File(szPathNameNoExt+EXTVAR);
		
		// An existing pair is reopened and its header is read from the .var file; if either file
		// is missing, both are deleted and a fresh pair is created.
		if(fIdx.exists()&&fVar.exists()) {
			try {
				m_rfIndex=new RandomAccessFile(fIdx, "rw");
				m_rfContent=new RandomAccessFile(fVar,"rw");
				
				m_pHeader=new FHEADER();
				
				m_pHeader.dwMark=m_rfContent.readInt();
				m_pHeader.dwFlag=m_rfContent.readInt();
				m_pHeader.nPumpN=m_rfContent.readInt();
				m_pHeader.nCount=m_rfContent.readInt();
				m_pHeader.nMaxSz=m_rfContent.readInt();
				
				// With any other mark the method falls through and returns false.
				if(m_pHeader.dwMark==DICT_MARK) {
					return bSuccess;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			fIdx.delete();
			fVar.delete();
			
			m_bModified=true;
			
			try {
				m_rfIndex=new RandomAccessFile(fIdx,"rw");
				m_rfContent=new RandomAccessFile(fVar,"rw");
				
				m_pHeader=new FHEADER();
				
				m_pHeader.dwMark=DICT_MARK;
				m_pHeader.dwFlag=FLAG_4ALIGN;
				m_pHeader.nPumpN=0;
				m_pHeader.nCount=0;
				m_pHeader.nMaxSz=0;
				
				this.SaveHeader(m_rfIndex);
				this.SaveHeader(m_rfContent);
				
				// The index holds nCount+1 offsets, and this first one marks where record 0 begins
				// in .var, right after its header.
				m_rfIndex.seek(m_rfIndex.length());
				m_rfIndex.writeInt(FHEADER.SIZE);
				
				return bSuccess;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	boolean Uninitialize() {
		boolean bSuccess=false;
		try {
			if(m_bModified) {
				m_bModified=false;

				this.SaveHeader(m_rfIndex);
				this.SaveHeader(m_rfContent);
			}

			m_rfIndex.close();
			m_rfContent.close();
		
			bSuccess=true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}
	boolean IsValid() {
		return m_pHeader!=null;
	}
	public int GetPumpN() {
		return m_pHeader.nPumpN;
	}
	public int GetMaxSize() {
		return m_pHeader.nMaxSz;
	}
	public int GetCount() {
		return m_pHeader.nCount;
	}
	public int ContentAdd(byte[] pData,int nPos,int nSize) throws IOException {
		if(m_pHeader==null) return 0;
		// The new end offset, after padding, becomes the next index entry, so the entry before it
		// is this record's start.
		long nOffset=m_rfContent.length();
		m_rfContent.seek(nOffset);
		m_rfContent.write(pData, nPos, nSize);
		nOffset+=nSize;
		// Example: nSize 5 gives nFix 3, so the record takes 8 bytes and the stored end offset
		// moves by 8.
		if((nSize%4)!=0) {
			byte[] Zero=new byte[8];
			int nFix=4-nSize%4;
			m_rfContent.write(Zero,0,nFix);
			nOffset+=nFix;
		}
		if(nSize>m_pHeader.nMaxSz) m_pHeader.nMaxSz=nSize;
		m_rfIndex.seek(m_rfIndex.length());
		m_rfIndex.writeInt((int)nOffset);
		m_pHeader.nCount++;
		m_bModified=true;
		
		// Returns the new record count, or 0 before Initialize.
		return m_pHeader.nCount;
	}
	public boolean ContentSet(int iIndex,byte[] pData) {
		try {
			if(m_pHeader==null) return false;
			// Entry iIndex and the one after it bound the record, so the size includes the padding
			// added by ContentAdd.
			int nOffset=(FHEADER.SIZE+iIndex*4);
			m_rfIndex.seek(nOffset);
			
			int offset=m_rfIndex.readInt();
			int ofNext=m_rfIndex.readInt();
			int nSize=(ofNext-offset);
			if(pData.length>nSize) return false; // not compatible
			m_rfContent.seek(offset);
			m_rfContent.write(pData);
			// Shorter data is zero-filled to the end of the slot so no bytes of the old record
			// remain.
			if(pData.length<nSize) {
				byte[] Zero=new byte[nSize-pData.length];
				m_rfContent.write(Zero);
			}
			m_bModified=true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public void SaveModified() {
		try {
			if(m_bModified) {
				this.SaveHeader(m_rfIndex);
				this.SaveHeader(m_rfContent);
				m_bModified=false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public byte[] GetContent(int iIndex) {
		// The returned array covers the padded slot, so a 5-byte record comes back as 8 bytes with
		// three trailing zeros; an index out of range gives null.
		if(iIndex>=0&&iIndex<m_pHeader.nCount) {
			int nOffset=FHEADER.SIZE+iIndex*4;
			try {
				m_rfIndex.seek(nOffset);
				int offset=m_rfIndex.readInt();
				int ofNext=m_rfIndex.readInt();
				int nSize=(ofNext-offset);
				
				m_rfContent.seek(offset);
				
				byte[] bs=new byte[nSize];
				m_rfContent.read(bs);
				return bs;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	private void SaveHeader(RandomAccessFile raf) throws IOException {
		// Overwrites the first 20 bytes in the big-endian int order of RandomAccessFile, leaving
		// the records and offsets after them untouched.
		raf.seek(0);
		
		raf.writeInt(m_pHeader.dwMark);
		raf.writeInt(m_pHeader.dwFlag);
		raf.writeInt(m_pHeader.nPumpN);
		raf.writeInt(m_pHeader.nCount);
		raf.writeInt(m_pHeader.nMaxSz);
	}
	public boolean PumpAppend(File file,String sType) {
		// Type "s" reads a text file line by line; any other type must use the binary batch layout
		// read by PumpRaw.
		if(sType.compareTo("s")==0) 
			return this.PumpStr(file);
		else{
			return this.PumpRaw(file);
		}
	}
	public boolean PumpStr(File file) {
		boolean bRet=false;
		InputStream in=null;
		try {
			in=new FileInputStream(file);
			if(in!=null) {
				InputStreamReader isr=new InputStreamReader(in);
				BufferedReader br=new BufferedReader(isr);
				
				String line="";
				
				while((line=br.readLine())!=null) {
					// Empty lines are stored as a single newline so no record is zero bytes long.
					if(line.length()==0) line="\n";
					// Uses the platform default charset.
					byte[] bytes=line.getBytes();
					ContentAdd(bytes,0,bytes.length);
				}
				
				br.close();
				// Only a batch that set m_bModified counts as a pump and returns true; the header
				// is saved right away.
				if(m_bModified) {
					m_pHeader.nPumpN++;

					this.SaveHeader(m_rfIndex);
					this.SaveHeader(m_rfContent);
					m_bModified=false;

					bRet=true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRet;
	}
	public boolean PumpRaw(File file) {
		boolean bRet=false;
		
		int nFileSize=(int)file.length();
		
		// Input layout: mark, index of the batch's first record, record count and largest size,
		// then one size int per record, then the record bytes.
		final class FHEAD {
			final static int SIZE=4*4;
			
			int	nMark;
			int	nBegin;
			int	nCount;
			int	nMaxSize;
		}
		
		FHEAD fHead=new FHEAD();	
		byte[] pBuffer=Util_2.readBytesFromFile(file, nFileSize);
		if(pBuffer==null||pBuffer.length<FHEAD.SIZE) return false;
		
		fHead.nMark=Util_2.getIntFromBytes(pBuffer, 0);
		fHead.nBegin=Util_2.getIntFromBytes(pBuffer,4);
		fHead.nCount=Util_2.getIntFromBytes(pBuffer,8);
		fHead.nMaxSize=Util_2.getIntFromBytes(pBuffer,12);
		
		// The batch is taken only if nBegin equals the records already stored, so batches must be
		// pumped in order, and the size table must fit in the buffer.
		if(fHead.nMark==0x20130119&&fHead.nCount>0&&fHead.nBegin==m_pHeader.nCount
				&&fHead.nCount<=(pBuffer.length-FHEAD.SIZE)/4) {
			int nPos=FHEAD.SIZE;
			int pSizes[]=new int[fHead.nCount];
			
			for(int i=0;i<fHead.nCount;i++) {
				pSizes[i]=Util_2.getIntFromBytes(pBuffer, nPos);
				nPos+=4;
			}
			
			bRet=true;
			// Example: records of 3 and 5 bytes need 16 + 2*4 + 3 + 5 = 32 bytes; a size outside
			// 1..nMaxSize or a larger total rejects the whole batch before anything is written.
			long nReadSize=(long)fHead.nCount*4+FHEAD.SIZE;
			for(int i=0;i<fHead.nCount;i++) {
				if(pSizes[i]>fHead.nMaxSize||pSizes[i]<=0) {
					bRet=false;
					break;
				}
				else{
					nReadSize+=pSizes[i];
				}
			}
			if(nReadSize>nFileSize||nReadSize>pBuffer.length) bRet=false;
			if(bRet) {
				try {
					int nBufferSize=pBuffer.length;
									
					// Record bytes start right after the size table, where the first loop left
					// nPos.
					for(int i=0;i<fHead.nCount;i++) {
						if(nBufferSize>=nPos+pSizes[i]) {
							ContentAdd(pBuffer,nPos,pSizes[i]);
							nPos+=pSizes[i];
						}
					}
					bRet=false;
					if(m_bModified) {
						m_pHeader.nPumpN++;
						this.SaveHeader(m_rfIndex);
						this.SaveHeader(m_rfContent);
						m_bModified=false;
						bRet=true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRet;
	}
}
