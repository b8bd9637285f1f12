/*
 * Runs one background thread per configured camera that polls it over HTTP and hands each JPEG
 * frame to SystemState, as either the full-size image or the thumbnail. run() connects with a
 * static Authorization header or Digest parameters, then picks a mode from the content type. In
 * mode 1 each request returns one JPEG. In mode 2 a multipart/x-mixed-replace stream is split into
 * frames with readLine and readToBoundary. The first valid frame goes to setFramesSize to learn
 * the image dimensions. Full-size frames also pass a drop counter and a ring buffer (camData,
 * camTime, camBufferIndex) before recording, so recording lags by camBufferSize frames.
 */
package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class CamerasClient	extends Thread
{
	/**
	 * Holds the start time of the latest loop iteration in milliseconds; each iteration stores the
	 * gap from the previous value as the camera's polling performance indicator.
	 */
	public long heartbeat=0;
	/**
	 * Set on errors, unsupported content types or failed authorization; the main loop and both
	 * fixed-length read loops stop once it is true.
	 */
	public boolean quit=false;
	private int	camIndex=-1;
	private String camName=null;
	/**
	 * Number of frames skipped after each frame sent on to recording; recDropCounter counts
	 * through them, and 0 means the next frame is handled.
	 */
	private int recDropFrames=0;
	private int recDropCounter=0;
	private boolean	thumbnail;
	/**
	 * Ring buffer length; 0 disables the buffer so frames go straight to recording.
	 */
	int camBufferSize=0;
	byte[][] camData=null;
	long[] camTime=null;
	/**
	 * Points at the oldest slot, which is passed on to recording just before it is overwritten.
	 */
	int camBufferIndex=0;
	CAMObject camo=null;


	/**
	 * Reads only the drop count and camera name here; small selects the thumbnail URL and the
	 * thumb* status calls. An out-of-range index throws from the constructor.
	 */
	public CamerasClient(int index,boolean small)
	{
		camIndex=index;
		recDropFrames=Configuration.CamerasRecordingDroppedFrames.elementAt(index);
		heartbeat=System.currentTimeMillis();
		thumbnail=small;
		camName=Configuration.Cameras.elementAt(camIndex);
	}


	// Get camera size from JPEG data
	private boolean setFramesSize(byte[] data)
	{
		// Decodes the whole JPEG with the first ImageIO "jpg" reader just to get width and height.
		// Any exception or a size below 1 returns false, so run() retries on the next frame. For
		// full size, camo gets the last pixel index, e.g. 640x480 gives 639 and 479. camo must
		// already be set by run().
		ImageReader reader=null; ImageInputStream iis=null; BufferedImage image=null;
		int width=0,height=0;
		try {
			reader = ImageIO.getImageReadersByFormatName("jpg").next();
			iis=ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			reader.setInput(iis,true);
			image=reader.read(0);
			width=image.getWidth(null);
			height=image.getHeight(null);
			if (width<1 || height<1) return false;
			if (thumbnail==true) SystemState.cameraSetFramesSize(camIndex,-1,-1,width,height);
			else
			{
				SystemState.cameraSetFramesSize(camIndex,width,height,-1,-1);
				camo.vptz_xmax=width-1; camo.vptz_ymax=height-1;
			}
			return true;
		}
		catch (Exception e) { return false; }
		finally { try { iis.close(); } catch (Exception e) {} if (reader!=null) reader.dispose(); }
	}


	/**
		Read line from stream
	*/
	private String readLine(InputStream stream)
	{
		// Splits lines at \n only and drops a \r that comes right before it, so "ab\r\n" yields
		// "ab" while "a\rb\n" keeps "a\rb". Returns null on end of stream or exception, discarding
		// any partial line.
		StringBuffer	sb=new StringBuffer();
		int b;
		boolean cr=false;
		try
		{
			for (;;)
			{
				if ( (b=stream.read())==-1 ) return null;
				switch(b)
				{
					case '\r':	cr=true; break;
					case '\n':	return sb.toString();
					default:		if (cr==true) { cr=false; sb.append('\r'); }
									sb.append((char)b); break;
				}
			}
		}
		catch (Exception e) {}
		return null;
	}


	/**
		Read data from stream until given boundary encountered
	*/
	private byte[] readToBoundary(InputStream stream,String boundary,ByteArrayOutputStream buffer)
	{
		// bpos counts the boundary characters matched so far and blim is the index of the last
		// one. Returns the bytes before the boundary, with the boundary itself consumed. Returns
		// null on end of stream, on an exception, on an empty body, or after about a million
		// bytes.
		int b=0,bpos=0,blim=0,size=0;
		try
		{
			buffer.reset();
			blim=boundary.length()-1;
			for (;;)
			{
				if ( (b=stream.read())==-1 ) return null;
				// Read limit
				if (size++>1000000) return null;
				if (b!=boundary.charAt(bpos) && bpos==0) buffer.write(b);	// not a boundary char
				else if (b!=boundary.charAt(bpos))
				{
					// Bad boundary char: the partial match and b are written but for their longest tail that may still start the boundary
					String seen=boundary.substring(0,bpos)+(char)b;
					// With boundary "--ab", bytes "--" then "-" give seen "---". Its tail "--"
					// still starts the boundary, so bpos stays 2 and only one "-" is written as
					// data.
					for (bpos=seen.length()-1; bpos>0 && !boundary.startsWith(seen.substring(seen.length()-bpos)); bpos--);
					for (int i=0; i<seen.length()-bpos; i++) buffer.write(seen.charAt(i));
				}
				else if (bpos==blim)
				{
					// Got boundary
					if (buffer.size()>0) return buffer.toByteArray();
					else return null;
				}
				else
				{
					// Test next char
					bpos++;
				}
			}
		}
		catch (Exception e) {}
		return null;
	}


	/**
		Read single frame data until camera server decides to disconnect
	*/
	private byte[] readSingleFrame(InputStream stream,ByteArrayOutputStream buffer)
	{
		// Used when no Content-Length is given. It has no size limit and returns null if the
		// stream yields nothing or throws.
		int b=0;
		try
		{
			buffer.reset();
			for (;;)
			{
				if ( (b=stream.read())==-1 ) break;
				buffer.write(b);
			}
			if (buffer.size()>0) return buffer.toByteArray();
			else return null;
		}
		catch (Exception e) {}
		return null;
	}


	/**
		Thread main loop
	*/
	public void run()
	{
		// connected stays true across iterations only in mode 2; mode 1 reconnects for every
		// frame.
		boolean connected=false,setframesize=false,setthumbsize=false;
		URL camUrl=null; URLConnection uc=null;
		String user=null,password=null,auth=null; DigestParams authparams=null;
		InputStream instream=null;
		int code,mode=0;
		boolean skipstreamingframe=false,skipboundary=false;
		long t=0,frametime=0,wait=0;

		String boundary=null,realboundary=null,contentType=null,line=null;
		int contentLength=0,readCount=0,r=0,a=0;
		byte[] data=null;
		byte[] chunk=new byte[8192];
		ByteArrayOutputStream contentbuffer=new ByteArrayOutputStream();
		boolean cameraview=false;

		// Initialize
		try
		{
			// A failure here logs and ends the thread without setting the camera error status.
			user=Configuration.CamerasUser.elementAt(camIndex);
			password=Configuration.CamerasPassword.elementAt(camIndex);
			auth=Configuration.CamerasAuth.elementAt(camIndex);
			camUrl=thumbnail?Configuration.CamerasThumbURL.elementAt(camIndex):Configuration.CamerasURL.elementAt(camIndex);
			camo=SystemState.camoGet(camIndex);
			camBufferSize=Configuration.CamerasMotionBuffer.elementAt(camIndex);
			camData=new byte[camBufferSize][];
			camTime=new long[camBufferSize];
		}
		catch (Exception e)
		{
			if (thumbnail!=true) raldabex.errorLog("Exception in CamerasClient thread initialization ["+camName+"] - "+e.getLocalizedMessage());
			else raldabex.errorLog("Exception in CamerasClient thread initialization ["+camName+".small] - "+e.getLocalizedMessage());
			return;
		}
		if (thumbnail!=true) raldabex.messageLog("CamerasClient thread started ["+camName+"]");
		else raldabex.messageLog("CamerasClient thread started ["+camName+".small]");

		// Main thread loop
		while (quit==false)
		{
			try
			{
				// Heartbeat
				t=System.currentTimeMillis();
				Configuration.CamerasPollingPerformanceIndicator[camIndex]=t-heartbeat;
				heartbeat=t;

				// Check camera view status (off, on, motion)
				if (thumbnail!=true) cameraview=SystemState.cameraViewCheck(heartbeat,camIndex,cameraview);

				// Don't read from server if camera thumbnail is unavailable, disabled in config or is already being updated
				// For full size cameras allow if size was not set, there is recording status or camera view (this thread holds camData,camTime values)
				if (SystemState.cameraStatus(camIndex)==true &&
					 ( (thumbnail==true && (setthumbsize==false || SystemState.thumbSkip(camIndex)==false))
						||
					   (thumbnail!=true && (setframesize==false || SystemState.cameraSkip(camIndex)==false
													|| SystemState.cameraRecStatus(heartbeat,camIndex)==true
													|| camBufferSize>0))
					 )
				   )
				{
					// Read camera from server
					try
					{
						// Connect
						if (connected==false)
						{
							// Connect and read timeouts are both 6 s, so a silent camera raises an
							// exception that ends the thread.
							uc=camUrl.openConnection();
							uc.setConnectTimeout(6000); uc.setReadTimeout(6000);
							// Before any 401, the configured static header is sent if present.
							// After a 401, the stored digest parameters are passed through
							// util.httpDigestAuth, and a null result sends no header.
							if (authparams==null)
							{
								if (auth!=null) uc.setRequestProperty("Authorization",auth);
							}
							else
							{
								authparams=util.httpDigestAuth(authparams);
								if (authparams!=null) uc.setRequestProperty("Authorization",authparams.authorization);
							}

							// Get response code
							if ( (code=util.httpResponseCode(uc))==200 )
							{
								String type=uc.getContentType();
								// JPEG or octet-stream content selects mode 1, and a multipart
								// stream selects mode 2; anything else quits. The boundary is
								// everything after "boundary=" with surrounding quotes removed,
								// e.g. boundary="frame" gives frame.
								if (type.startsWith("image/jpg") || type.startsWith("image/jpeg") || type.startsWith("application/octet-stream"))
								{mode=1;contentType=type;connected=true;}
								else if (type.startsWith("multipart/x-mixed-replace"))
								{mode=2;boundary=type.substring(type.indexOf("boundary=")+9);if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary=boundary.substring(1,boundary.length()-1);connected=true;}
								else quit=true;
							}
							// If auth mode==digest, retry with authparams.Authorization
							else if (code==401)
							{
								// Waits 1 s only if a digest attempt already failed. continue then
								// retries at once, skipping the refresh wait at the bottom of the
								// loop.
								if (authparams!=null) Thread.sleep(1000);
								authparams=util.httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),"GET", camUrl.getFile(),user,password);
								if (authparams!=null) continue;
								else quit=true;
							}
							else quit=true;

							// Get input stream
							instream=uc.getInputStream();
						}

						// Get next frame from stream
						if (connected==true)
						{
							// Mode 1: single frame
							if (mode==1)
							{
								// Test content length
								contentLength=uc.getContentLength();

								// Unknown or no data, try reading until camera drops the connection
								if (contentLength>0)
								{
									contentbuffer.reset();
									// Weird thing double passing frame: if first data available byte== \n drop it
									a=instream.read();
									// A leading newline is dropped and not counted; otherwise the
									// byte counts as one, so the loop still reads exactly
									// contentLength bytes in total.
									if (a==(int)'\n') readCount=0;
									else { readCount=1; contentbuffer.write(a); }
									while (readCount<contentLength && quit==false)
									{
										r=instream.read(chunk,0,Math.min(chunk.length,contentLength-readCount));
										// On early end of stream, readCount stays below
										// contentLength, so the frame is logged as an error and
										// not processed.
										if (r==-1) { instream.close(); quit=true; }
										else { contentbuffer.write(chunk,0,r); readCount+=r; }
									}
									data=contentbuffer.toByteArray();
								}
								else
								{
									data=readSingleFrame(instream,contentbuffer);
									if (data!=null) { contentLength=readCount=data.length; }
									else { quit=true; }
								}
								// Mode 1 closes after each frame, so the next iteration opens a
								// fresh connection.
								instream.close();
								connected=false;
							}

							// Mode 2: streaming media
							else
							{
								// Read headers
								while (skipboundary==false)
								{
									// Skips lines until one contains the boundary. The first such
									// line plus CRLF becomes realboundary, the exact marker
									// readToBoundary searches for. skipboundary is true when
									// readToBoundary already consumed it.
									line=readLine(instream);
									if (line.indexOf(boundary)!=-1) { if (realboundary==null) realboundary=line+"\r\n"; break; }
								}
								contentType=null; contentLength=0;
								while ((line=readLine(instream)).length()>0)
								{
									// 13 and 15 are the lengths of "content-type:" and
									// "content-length:", so the value after the colon is kept.
									if (line.toLowerCase().startsWith("content-type")) contentType=line.substring(13).trim();
									else if (line.toLowerCase().startsWith("content-length")) contentLength=Integer.parseInt(line.substring(15).trim());
								}

								// Read data
								if (contentType.length()>0)
								{
									// Preset
									if (contentLength>0)
									{
										contentbuffer.reset();
										readCount=0;
										while (readCount<contentLength && quit==false)
										{
											// Reading no more than the remaining count keeps the
											// next part's headers in the stream.
											r=instream.read(chunk,0,Math.min(chunk.length,contentLength-readCount));
											if (r==-1) { instream.close(); quit=true; }
											else { contentbuffer.write(chunk,0,r); readCount+=r; }
										}
										data=contentbuffer.toByteArray();
									}
									else // Empty data, keep reading lines until next boundary
									{
										// Without a length, the body runs to the next boundary;
										// that call consumes the boundary, so the next header
										// search is skipped.
										data=readToBoundary(instream,realboundary,contentbuffer);
										if (data!=null) { skipboundary=true; contentLength=readCount=data.length; }
										else { skipboundary=false; quit=true; }
									}
								}
								else quit=true;
							}

							// Process frame, ignore if late by dropped frames
							if (skipstreamingframe==false)
							{
								// Marks when this frame was processed; in mode 2 the refresh wait
								// is measured from this time.
								frametime=heartbeat;
								if (data!=null && readCount==contentLength)
								{
									// Only data starting with the JPEG start marker 0xFF 0xD8 is
									// used; anything else is dropped silently.
									if (data.length>2 && data[0]==(byte)0xff && data[1]==(byte)0xd8)
									{
										if (thumbnail==true)
										{
											if (setthumbsize==false) { setthumbsize=setFramesSize(data); }
											SystemState.thumbSet(data,contentType,camIndex);
										}
										else
										{
											if (setframesize==false) { setframesize=setFramesSize(data); }
											SystemState.cameraSet(data,contentType,camIndex);
											// Dropping applies only once heartbeat reaches the
											// configured ignore time. With recDropFrames=2, a
											// frame is recorded and the counter set to 1; the next
											// frame raises it to 2; the one after resets it to 0;
											// then the fourth frame is recorded.
											if (recDropCounter!=0 && Configuration.CamerasRecordingDroppedFramesIgnoreTime.elementAt(camIndex)<=heartbeat)
											{
												if (recDropCounter>=recDropFrames) recDropCounter=0;
												else recDropCounter++;
											}
											else
											{
												// Put into motion buffer or record right away
												if (camBufferSize==0)
												{
													if (SystemState.cameraRecStatus(heartbeat,camIndex)==true) SystemState.cameraRecSet(data,heartbeat,camIndex);
												}
												else
												{
													// The oldest buffered frame is recorded with its own
													// timestamp, so recording status is checked for that
													// earlier time.
													if (SystemState.cameraRecStatus(camTime[camBufferIndex],camIndex)==true) SystemState.cameraRecSet(camData[camBufferIndex],camTime[camBufferIndex],camIndex);
													camData[camBufferIndex]=data;
													camTime[camBufferIndex]=heartbeat;
													camBufferIndex=(camBufferIndex<(camBufferSize-1))?camBufferIndex+1:0;
												}
												if (recDropFrames>0) recDropCounter=1;
											}
										}
									}
								}
								else
								{
									if (thumbnail==true) raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["+camName+".small]");
									else raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["+camName+"]");
								}
							}
						}
					}
					catch (Exception e) {	raldabex.errorLog("CamerasClient thread loop exception ["+camName+(thumbnail ? ".small" : "")+"] - "+e); quit=true; }
				}
				else	// Sleep and clear the disconnected/disabled camera status
				{
					// Close connection
					if (connected==true) { try { instream.close(); } catch (Exception e) {} connected=false; }

					// An idle or skipped camera is polled every 500 ms, and its status is cleared
					// after each wait.
					Thread.sleep(500);

					// Clear status
					if (thumbnail==true) SystemState.thumbScratch(camIndex); else SystemState.cameraScratch(camIndex);
				}
			}
			catch (Exception e)
			{
				if (thumbnail!=true) raldabex.errorLog("Exception in CamerasClient thread loop ["+camName+"] - "+e.getLocalizedMessage());
				else raldabex.errorLog("Exception in CamerasClient thread loop ["+camName+".small] - "+e.getLocalizedMessage());
				quit=true;
			}

			// Wait for next frame, or skip one unless late by dropped frames
			if (connected==true && mode==2)
			{
				// In mode 2 there is no sleep; later frames are read but not processed until the
				// refresh interval since frametime has passed. E.g. refresh 1000 ms with the last
				// frame 300 ms ago gives wait 700, so the next frame is skipped. Other modes sleep
				// out the remainder of the interval since heartbeat.
				skipstreamingframe=((wait=Configuration.CamerasRefreshMillis-(System.currentTimeMillis()-frametime))>0);
			}
			else try { if ((wait=Configuration.CamerasRefreshMillis-(System.currentTimeMillis()-heartbeat))>0) { Thread.sleep(wait); } } catch (Exception ee) {}
		}

		// Set camera error status (red flag)
		SystemState.cameraError(camIndex);
		// Read all available data from the stream
		try		{ int i=0; while (i<100000 && instream.read()!=-1) {i++;};	instream.close(); } catch (Exception e) {}
		// After the error flag is set and up to 100000 leftover bytes are drained and the stream
		// closed, the image status is cleared.
		if (thumbnail!=true)	{ raldabex.errorLog("Quit CamerasClient thread ["+camName+"]"); SystemState.cameraScratch(camIndex); }
		else						{ raldabex.errorLog("Quit CamerasClient thread ["+camName+".small]"); SystemState.thumbScratch(camIndex); }
	}
}
