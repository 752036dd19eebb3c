/*
 * Keeps one record as four public fields and moves it to and from a data file, with the same field
 * order on both sides: saveData writes two doubles, a long and a modified-UTF name, and
 * loadFromStorage reads them back in that order. Saving checks validate and openFolder before
 * touching files, and loading reports through ParkingStatus what is missing. The pending snapshot
 * is a separate file, written by saveSnapshot and read by loadPendingSnapshot; the confirmed one
 * is written by saveToStorage and located through getSnapshotFile.
 */
package com.norderia.iOnRoad.carlocator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Environment;

/**
 * The saved parking: where and when the car was left and the name the user gave it. The record
 * and its snapshot live in one folder on the SD card, beside the snapshot the service keeps for a
 * spot that the user has still to confirm.
 */
public final class ParkingRecord
{
	/** Longer names do not fit the car locator screen. */
	static final int			MAX_NAME_LENGTH			= 30;

	private static final String	FOLDER					= "/Android/data/com.norderia.iOnRoad/Car Locator";
	private static final String	DATA_FILE				= "parking.dat";
	private static final String	SNAPSHOT_FILE			= "parking.jpg";
	private static final String	PENDING_SNAPSHOT_FILE	= "new_parking.jpg";

	/**
	 * SaveParkingActivity leaves both at 0 when the map was not centred.
	 */
	public double				latitude;
	public double				longitude;
	public long					timeMillis;
	public String				name					= "";

	/**
	 * 0,0 stands for no fix, as in the service.
	 */
	public final boolean hasLocation()
	{
		// Example: latitude 0 and longitude 12.5 count as a location; only when both are exactly 0
		// is there none.
		return (latitude != 0) || (longitude != 0);
	}

	/**
	 * A record is valid with a name of at most MAX_NAME_LENGTH characters (an empty one included),
	 * a time after the epoch and a latitude and longitude in range. The negated comparisons also
	 * refuse NaN.
	 */
	public final ParkingStatus validate()
	{
		// Example: latitude -91 gives abs 91 > 90 and so DataCurrupted; timeMillis 0, the default
		// of a new record, is also refused.
		if ((name == null) || (name.length() > MAX_NAME_LENGTH) || (timeMillis <= 0) || !(Math.abs(latitude) <= 90) || !(Math.abs(longitude) <= 180))
			return ParkingStatus.DataCurrupted;
		return ParkingStatus.AllOK;
	}

	/**
	 * Keeps the snapshot of a spot that the user is still to confirm in SaveParkingActivity.
	 * Returns false when it cannot be written.
	 */
	public final boolean saveSnapshot(byte[] snapshot)
	{
		// The folder is checked or created first, so the write never fails only because the folder
		// is missing.
		return (openFolder() == ParkingStatus.AllOK) && writeFile(new File(getFolder(), PENDING_SNAPSHOT_FILE), snapshot);
	}

	/**
	 * Saves this record as the parking, with its snapshot, or with none when snapshot is null (an
	 * older snapshot is then removed). An invalid record is refused with DataCurrupted.
	 */
	public final ParkingStatus saveToStorage(byte[] snapshot)
	{
		try
		{
			// Because validation comes first, an invalid record never creates the folder or
			// touches a file.
			ParkingStatus status = validate();
			if (status == ParkingStatus.AllOK)
				status = openFolder();
			if (status != ParkingStatus.AllOK)
				return status;

			final File snapshotFile = getSnapshotFile();
			// delete's result is ignored, so having no older snapshot is not an error.
			if (snapshot == null)
				snapshotFile.delete();
			else
				if (!writeFile(snapshotFile, snapshot))
					return ParkingStatus.ErrorSavingSnapshot;
			return saveData();
		}
		catch (RuntimeException e)
		{
			// Runtime failures become the Exception status instead of reaching the caller.
			return ParkingStatus.Exception;
		}
	}

	/**
	 * Writes the record alone and keeps the saved snapshot, as a change of name needs.
	 */
	final ParkingStatus saveData()
	{
		final ParkingStatus status = openFolder();
		if (status != ParkingStatus.AllOK)
			return status;
		try
		{
			// FileOutputStream truncates an existing file, so the old record is replaced whole.
			final DataOutputStream stream = new DataOutputStream(new FileOutputStream(new File(getFolder(), DATA_FILE)));
			try
			{
				stream.writeDouble(latitude);
				stream.writeDouble(longitude);
				stream.writeLong(timeMillis);
				stream.writeUTF(name);
			}
			finally
			{
				// Closed in finally even when a write throws; an IOException from close also
				// yields ErrorSavingData.
				stream.close();
			}
			return ParkingStatus.AllOK;
		}
		catch (IOException e)
		{
			return ParkingStatus.ErrorSavingData;
		}
	}

	/**
	 * Reads the saved parking into this record. Apart from SDNotMounted, NoData and DataCurrupted
	 * the record is filled in, and the status tells what it lacks.
	 */
	public final ParkingStatus loadFromStorage()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return ParkingStatus.SDNotMounted;
		final File dataFile = new File(getFolder(), DATA_FILE);
		if (!dataFile.exists())
			return ParkingStatus.NoData;
		try
		{
			final DataInputStream stream = new DataInputStream(new FileInputStream(dataFile));
			try
			{
				// Fields are overwritten as they are read, so a file that ends early leaves some
				// of them changed when the resulting EOFException, an IOException, returns
				// DataCurrupted.
				latitude = stream.readDouble();
				longitude = stream.readDouble();
				timeMillis = stream.readLong();
				name = stream.readUTF();
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException e)
		{
			return ParkingStatus.DataCurrupted;
		}
		// A file that reads cleanly but holds, say, a 40-character name is also DataCurrupted.
		if (validate() != ParkingStatus.AllOK)
			return ParkingStatus.DataCurrupted;

		final boolean hasSnapshot = getSnapshotFile().exists();
		// Both lacks are checked before either one alone, so a record with neither gets
		// NoSnapshotAndLocation.
		if (!hasSnapshot && !hasLocation())
			return ParkingStatus.NoSnapshotAndLocation;
		if (!hasSnapshot)
			return ParkingStatus.NoSnapshot;
		if (!hasLocation())
			return ParkingStatus.NoLocation;
		return ParkingStatus.AllOK;
	}

	/**
	 * The snapshot that saveSnapshot kept, or null when there is none or it cannot be read.
	 */
	static byte[] loadPendingSnapshot()
	{
		final File file = new File(getFolder(), PENDING_SNAPSHOT_FILE);
		if (!file.exists())
			return null;
		try
		{
			// The array is sized to the file's length; readFully then fills it completely or
			// throws EOFException, which gives null.
			final byte[] snapshot = new byte[(int) file.length()];
			final DataInputStream stream = new DataInputStream(new FileInputStream(file));
			try
			{
				stream.readFully(snapshot);
			}
			finally
			{
				stream.close();
			}
			return snapshot;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static File getSnapshotFile()
	{
		return new File(getFolder(), SNAPSHOT_FILE);
	}

	private static File getFolder()
	{
		return new File(Environment.getExternalStorageDirectory(), FOLDER);
	}

	private static ParkingStatus openFolder()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return ParkingStatus.SDNotMounted;
		final File folder = getFolder();
		// exists is checked first because mkdirs returns false for a folder that is already there;
		// mkdirs also creates any missing parents.
		if (!folder.exists() && !folder.mkdirs())
			return ParkingStatus.FolderCreationFailed;
		return ParkingStatus.AllOK;
	}

	private static boolean writeFile(File file, byte[] data)
	{
		try
		{
			final FileOutputStream stream = new FileOutputStream(file);
			try
			{
				stream.write(data);
			}
			finally
			{
				stream.close();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
