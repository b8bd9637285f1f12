package com.raldabex;

import java.util.concurrent.TimeUnit;

// the audio server: speaks text through the configured TTS engine's command-line program
public class AudioServer extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();

	public void run()
	{
		for (;;)
		{
			heartbeat = System.currentTimeMillis();
			try { Thread.sleep(10000); } catch (InterruptedException e) {}
		}
	}

	// speaks phrase with voice engine into file; AudioServerTTS 1 = Cepstral (swift), 2 = Acapela
	public void tts(String engine, String phrase, String file, int room) throws Exception
	{
		if (Configuration.AudioServerTTS == 0)
		{
			throw new Exception("no TTS engine configured");
		}
		String program = (Configuration.AudioServerTTS == 2) ? "acapela" : "swift";
		Process p = new ProcessBuilder(program, "-n", engine, "-o", file, phrase).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
		{
			p.destroyForcibly();
			throw new Exception(program + " failed");
		}
	}
}
