package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound id as the MIDI resource /sound/<id>.mid while sound is on. The game ships no sounds,
 * so with no such resource nothing is heard.
 */
public final class SoundPlayer
{

	public boolean enabled = false;
	private Player player;

	public final void play(int id)
	{
		if(!enabled)
			return;
		InputStream in = GameUtil.openResource("/sound/" + id + ".mid");
		if(in == null)
			return;
		try
		{
			// Only one player lives at a time; the previous one is closed before the next is made.
			if(player != null)
				player.close();
			player = Manager.createPlayer(in, "audio/midi");
			player.start();
		}
		catch(Exception exception)
		{
			// After a failure no player is kept, so the next play has nothing to close.
			player = null;
		}
	}
}
