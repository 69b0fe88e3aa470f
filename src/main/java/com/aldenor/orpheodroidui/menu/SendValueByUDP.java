package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidui.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a stop's command (or keycode) as one UDP datagram to the address and port set in
 * resources (neo_udp_address, neo_udp_port), so the other devices of a synchronised set play it.
 */
public class SendValueByUDP extends AsyncTask<String, Void, Void>
{
	private Context mContext;
	private String mValue;

	public SendValueByUDP(Context context, String value)
	{
		mContext = context.getApplicationContext();
		mValue = value;
	}

	@Override
	protected Void doInBackground(String... params)
	{
		DatagramSocket socket = null;
		try
		{
			byte[] data = mValue.getBytes("UTF-8");
			InetAddress address = InetAddress.getByName(mContext.getResources().getString(R.string.neo_udp_address));
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(data, data.length, address, mContext.getResources().getInteger(R.integer.neo_udp_port)));
			Log.d("DEBUG", "UDP sent " + mValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		return null;
	}
}
