/*
 * Mixes audio for one room over WebSocket: clients whose URL matches /audio/<idRoom> are bound,
 * and each binary frame of exactly 8192 little-endian 16-bit samples is queued per client. A
 * coroutine loops tick, sending each bound client the sum of the other clients' oldest packets,
 * scaled by a shared attenuation. The map of queues is shared by the event handlers and the loop,
 * locked first as a whole and then per queue. When no client is bound, the loop suspends until a
 * connection resumes it.
 */
package talnevo.Listeners.WS

import java.nio.ByteOrder
import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

class AudioChannelListener (val idRoom : Int) : Listener() {

	val sampleStack : MutableMap<WSClient, MutableList<Array<Short>>> = LinkedHashMap()

	var tick : Job

	var tickPause : Continuation<Unit>? = null
	/**
	 * 1000 * 8192 / 48000 is about 170.67, truncated to 170 ms.
	 */
	val tickDelay = (1000f * 8192 / 48000).toInt() // Duration in milliseconds of a packet of 8192 samples at 48000Hz
	val sampleSize = 8192

	var atenuation : Double = 1.0

	init {
		tick = launch (tickPool) {
			while (true) 
			{
				tick()
			}
		}
	}

	override fun filter (c : AbstractClient) : Boolean {
		val client = c as WSClient
		// No match returns false; an empty number such as "/audio/" makes toInt throw, so it also
		// returns false.
		val regexResult = Regex ("/audio/([0-9]*)").find (client.url)?.groupValues?.get (1) ?: return false
		try
		{
			return regexResult.toInt() == idRoom
		}
		catch (e : Exception)
		{
			return false
		}
	}

	override fun processClosed (e: Event) {
		// The attenuation is only ever raised again here, back to full volume.
		atenuation = 1.0
		synchronized (sampleStack)
		{
			sampleStack.remove (e.client)
		}
		super.unbindClient (e.client)
	}

	override fun processConnection (c : AbstractClient) {
		val cc = c as WSClient
		synchronized (sampleStack)
		{
			sampleStack[cc] = ArrayList()
		}
		super.bindClient (c)
		// Wakes the tick loop if it suspended for an empty room.
		tickPause?.resume (Unit)
		tickPause = null
	}

	override fun processEvent (e : Event) {
		val binary = e.message.binaryContent
		// Only frames of 16384 bytes yield 8192 samples; all others are dropped.
		if (binary.size () % 2 != 0L)
			return
		val sample = Array (binary.size ().toInt () / 2, {0.toShort ()})
		if (sample.size != sampleSize)
			return
		(binary as JVMMultiplateformBuffer).nativeBuffer ().order (ByteOrder.LITTLE_ENDIAN)
		for (i in sample.indices)
			sample[i] = binary.getShort ()
		// Frames from clients without a queue are ignored.
		val stack = synchronized (sampleStack) { sampleStack[e.client] } ?: return
		synchronized (stack)
		{
			// Keeps at most three packets per client, dropping the oldest first.
			if (stack.size > 2)
				stack.removeAt (0)
			stack.add (sample)
		}
	}

	// Sends each bound client the mix of the other clients' oldest samples, then waits for the next packet
	internal suspend fun tick () {
		val toSendStack = LinkedHashMap<WSClient, Message> ()
		val startTime = System.currentTimeMillis ()
		val stacks = synchronized (sampleStack) { sampleStack.toList () }
		for (client in boundClientIterator ())
		{
			val cl = client as WSClient
			// Sums in Int so that two loud samples, such as 30000 + 30000, do not wrap.
			val mixedSample = Array (sampleSize, {0})
			for ((other, s) in stacks)
			{
				if (other == cl)
					continue	
				if (s.size > 0)
				{
					val sample = synchronized (s) { s[0] }
					for ((i, e) in sample.withIndex ())
					{
						mixedSample[i] += e.toInt()
					}
				}
			}
			val atenuatedSamples = Array (sampleSize, {0.toShort()})
			for ((i, e) in mixedSample.withIndex ())
			{	
				var newC = (e * atenuation).toInt ()
				// Each clipped sample lowers the attenuation by 0.1, down to 0.1: 60000 * 1.0
				// clips to 32767 and leaves 0.9.
				if (newC >= Short.MAX_VALUE)
				{
					newC = Short.MAX_VALUE.toInt ()
					atenuation = maxOf (atenuation - 0.1, 0.1)
				}
				else if (newC <= Short.MIN_VALUE)
				{
					newC = Short.MIN_VALUE.toInt ()
					atenuation = maxOf (atenuation - 0.1, 0.1)
				}
				atenuatedSamples[i] = newC.toShort ()
			}
			val msgBuffer = allocMultiplateformBuffer(2 * mixedSample.size)
			(msgBuffer as JVMMultiplateformBuffer).nativeBuffer ().order (ByteOrder.LITTLE_ENDIAN)
			for (e in atenuatedSamples)
				msgBuffer.putShort (e)
			val msg = WSMessage (OpCode.BINARY)
			msg.add (msgBuffer)
			toSendStack[cl] = msg
		}
		var isEveryoneReady = true
		for (stack in synchronized (sampleStack) { sampleStack.values.toList () })
		{
			synchronized (stack)
			{
				if (stack.size > 0)
				{
					stack.removeAt (0)
				}
				// True only if every queue still holds a packet after one was consumed, so the
				// loop skips the wait and catches up.
				isEveryoneReady = isEveryoneReady && stack.size > 0
			}
		}
		for (client in toSendStack.keys)
		{
			client.send (toSendStack[client]!!)
		}
		if (super.boundClientListSize () == 0)
		{
			suspendCoroutine<Unit> {
				println ("[WS] Nobody in room $idRoom, pausing coroutine")
				tickPause = it
			}
		}
		if (!isEveryoneReady)
			// Waits for whatever remains of the 170 ms packet period.
			delay (tickDelay - (System.currentTimeMillis () - startTime))
		else
			delay (0)
	}

	companion object {
		/**
		 * Shared by every room's listener.
		 */
		val tickPool = newFixedThreadPoolContext (2, "tickPool")
	}
}
