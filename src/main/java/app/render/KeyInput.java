/*
 * Turns Android key events into the engine's integer key codes and forwards presses, repeats and
 * releases to the current game's controller. toKeyCode gives each code, and getGameAction maps the
 * five negative direction and center codes to game action numbers. lastKeyCode is shared by
 * pressKey and releaseKey to detect repeats, and this tracking runs only while keyListener is
 * null.
 */
package app.render;

import android.view.KeyEvent;

import engine.core.GameApp;
import engine.core.GameController;
import engine.core.GameHost;

public final class KeyInput extends engine.core.api.KeyMapper
{
	/**
	 * Integer.MAX_VALUE marks that no key is held down.
	 */
	private int lastKeyCode;
	
	public KeyInput()
	{
		lastKeyCode = Integer.MAX_VALUE;
	}
	
	// Direction and center keys map to negative codes, other keys to their character
	private static int toKeyCode(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		int i = 0;
		switch (keyCode) 
		{
			
		default:
			// A key with no character gets its negated Android key code, so a key code of 59 that
			// yields no character becomes -59.
			int j = event.getUnicodeChar();
			i = 0;
			if (j == 0)
			{
				i = -keyCode;
				break;
			}
			else
			{
				i = j;
			}
			break;
		case 23: //OK
			i = -5;
			break;
		case 21: //LEFT
			i = -3;
			break;
		case 22: //RIGHT
			i = -4;
			break;
		case 19: //TOP
			i = -1;
			break;
		case 20: //BOTTOM
			i = -2;
			break;
		case 67: //DEL
			i = 0x7F;
			break;
		}
		return i;
	}

	@Override
	public final int getGameAction(int key)
	{
		int game_key;
		switch(key)
		{
			// Up (-1) gives 1, down (-2) gives 6, left (-3) gives 2, right (-4) gives 5 and center
			// (-5) gives 8; every other code, characters included, gives 0.
			case -1:
				game_key = 1;
				break;
			case -2:
				game_key = 6;
				break;
			case -3:
				game_key = 2;
				break;
			case -4:
				game_key = 5;
				break;
			case -5:
				game_key = 8;
				break;
			default:
				game_key = 0;
		}
		return game_key;
	}

	/**
	 * Pressing the same key again without a release is reported as a repeat.
	 */
	public final void pressKey(KeyEvent keyEvent)
	{
		int i = toKeyCode(keyEvent);
		if (keyListener == null)
		{
			// Holding a key fires pressKey again with the same code before any release, so the
			// second call goes to keyRepeated and returns without another keyPressed.
			if (lastKeyCode == i)
			{
				GameApp app = GameHost.getCurrentApp();
				if (app != null)
				{
					GameController controller= app.getController();
					if (controller != null)
						controller.keyRepeated(i);
				}
				return;
			}
			lastKeyCode = i;
		}
		GameApp app = GameHost.getCurrentApp();
		if (app != null)
		{
			GameController controller= app.getController();
			
			if (controller != null
				&& keyListener == null)
				controller.keyPressed(i);
		}
	}
	
	public final void releaseKey(KeyEvent keyEvent)
	{
		int i = toKeyCode(keyEvent);
		if (keyListener == null)
			lastKeyCode = Integer.MAX_VALUE;
		GameApp app = GameHost.getCurrentApp();
		if (app != null)
		{
			GameController controller= app.getController();
			if (controller != null)
				controller.keyReleased(i);
		}
	}
}
