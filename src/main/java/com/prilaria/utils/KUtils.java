/*
 * Offers the user a choice between opening a web page and quitting, on a form shown over the given
 * MIDlet's display. The static fields are shared by gotoURL, which sets them, and the listener,
 * which reads them.
 */
package com.prilaria.utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class KUtils implements CommandListener {

	private static String defaultURL = "http://www.games.example/wap";
	private static KUtils instance = null;
	static Command cmdOK = new Command("确定", Command.OK, 1);
	static Command cmdCancel = new Command("退出", Command.CANCEL, 1);
	static Display display;
	static MIDlet owner;
	static Form form;

	private static KUtils getInstance() {
		if (null == instance) {
			instance = new KUtils();
		}
		return instance;
	}

	public static void gotoURL(MIDlet midlet) {
		try {
			owner = midlet;
			display = Display.getDisplay(owner);
			form = new Form("更多游戏推荐");
			form.append("点击\"确定\"浏览更多精品免费的游戏,点击\"退出\"直接退出");
			form.addCommand(cmdOK);
			form.addCommand(cmdCancel);
			// The listener uses owner, which is set at the start of this call, so gotoURL must run
			// before any command can arrive.
			form.setCommandListener(getInstance());
			display.setCurrent(form);
		} catch (Exception e) {
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdOK) {
			try {
				// A true result means the platform needs the MIDlet to exit before it handles the
				// request, so it ends itself. On false, the form stays on screen.
				if (owner.platformRequest(defaultURL)) {
					owner.notifyDestroyed();
				}
			} catch (Exception e) {
			}
		} else if (command == cmdCancel) {
			owner.notifyDestroyed();
		}
	}
}
