package com.norvetec;

import android.app.Application;

import com.norvetec.services.NorveTecServer;
import com.norvetec.services.NorveTecStorage;

/**
 * In order to use NorveTec, you must inherit from this class
 */
public class NorveTecApplication extends Application {

	/** Holds a reference to NorveTecServer instance, global to application*/
	private NorveTecServer mServer;

	/** Holds a reference to NorveTecStorage instance, global to application*/
	private NorveTecStorage mStorage;

	/** Instance of delegate object for handling user actions */
	private INorveTecDelegate mDelegate;

	/** Holds the currently running instance of NorveTec */
	private NorveTec mNorveTec;

	/**
	 * Storage exists only after this runs, so NorveTec.init must come after super.onCreate() in
	 * the subclass.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mStorage = new NorveTecStorage(this);
	}

	/** Called by NorveTec class on init
	 *
	 * @param apiKey The key to use NorveTec
	 */
	public void setApiKey(String apiKey) {
		// Each call replaces the server; getServer returns null until the first call.
		mServer = new NorveTecServer(this, apiKey);
	}

	/**
	 * @return Returns the currently loaded server instance
	 */
	public NorveTecServer getServer() {
		return mServer;
	}

	/**
	 * @return Returns the current storage object
	 */
	public NorveTecStorage getStorage() {
		return mStorage;
	}

	/**
	 * @return Returns the delegate object (can be null)
	 */
	public INorveTecDelegate getDelegate() {
		return mDelegate;
	}

	/**Called by NorveTec object to set common reference to delegate object
	 * @param delegate The delegate object (will be set from the activity calling NorveTec.getInstance)
	 */
	public void setDelegate(INorveTecDelegate delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * @return The current NorveTec running instance
	 */
	public NorveTec getNorveTec() {
		return mNorveTec;
	}

	/**
	 * @param norveTec The NorveTec current running instance for app
	 */
	public void setNorveTec(NorveTec norveTec) {
		mNorveTec = norveTec;
	}
}
