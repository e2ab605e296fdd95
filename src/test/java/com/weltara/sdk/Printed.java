package com.weltara.sdk;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Catches what a test's code prints through System.out (the messages the Unity stand-in sends,
 * the engine library's events) and puts the console back when the test ends.
 */
public class Printed extends ExternalResource
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream console;

	@Override
	protected void before()
	{
		console = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@Override
	protected void after()
	{
		System.setOut(console);
	}

	/** What was printed since the last take. */
	public String take()
	{
		String text = out.toString();
		out.reset();
		return text;
	}

	/** All that was printed since the last take. */
	@Override
	public String toString()
	{
		return out.toString();
	}
}
