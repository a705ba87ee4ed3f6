/*
 * Tracks a single file transfer: the destination path, expected size, bytes counted so far, its
 * chunk list, the temp and checkpoint paths, and flags for creation, completion and first write.
 * Reader and writer threads share a session, reach the server through getServer(), and reader
 * threads work on the chunk list. updateCheckpoint keeps a JSON file with the size, the modified
 * time and the highest safe byte position, so a transfer can be resumed later. finalize moves the
 * temp file onto the destination, removes the checkpoint and empties the chunk list.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class ASHttpFileSession {
	
	private String id;
	private String uri;
	private long size;
	private long completed;
	private String path;
	private String filename;
	private long modified;
	ASHttpCopyServerBase server;
	
	private ArrayList<ASHttpFileChunk> chunks;
	private Path write_path;
	private Path temp_write_path;
	private File checkpoint_file;
	private boolean file_created;
	private long bytes_count;
	private boolean file_transferred;
	private boolean first_write;
	
	
	public ASHttpFileSession(ASHttpCopyServerBase server, String uri, String path) {
		this.server = server; 
		// A random UUID gives each session its own id.
		this.id = UUID.randomUUID().toString();
		this.uri = uri;
		this.path = path;
		// -1 means the size is not known yet; it stays that way until setSize is called.
		this.size = -1L;
		this.chunks = new ArrayList<ASHttpFileChunk>();
		this.file_transferred = false;
		this.file_created = false;
		this.file_transferred = false;
		// Starts as true, so getSetFirstWrite returns true on its first call only.
		this.first_write = true;
	}
	
	public ASHttpCopyServerBase getServer() {
		return server;
	}
	
	public long getSize() {
		return size;
	}

	public  String getPath() {
		return path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setModified(long modified) {
		this.modified = modified; 
	}
	
	public long getModified() {
		return this.modified; 
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public long getCompleted() {
		return completed;
	}
	
	public void setCompleted(long completed) {
		this.completed = completed;
		// A positive count means bytes from an earlier run are already on disk, so the file is
		// marked as created; zero leaves the flag unchanged.
		if (completed > 0) setFileCreated(true);
	}

	public long getTransferSize() {
		// Bytes still to transfer in this run: a size of 1000 with 400 completed gives 600.
		return size - completed;
	}

	public ArrayList<ASHttpFileChunk> getChunks() {
		return chunks;
	}
	
	public void setChunks(ArrayList<ASHttpFileChunk> chunks) {
		this.chunks = chunks;
	}

	public Path getWritePath() {
		return write_path;
	}

	public void setWritePath(Path write_path) {
		this.write_path = write_path;
	}

	public Path getTempWritePath() {
		return temp_write_path;
	}

	public void setTempWritePath(Path temp_write_path) {
		this.temp_write_path = temp_write_path;
		ASCommon.info("Writing to temp: '"+temp_write_path+"'");
	}

	public File getCheckpointFile() {
		return checkpoint_file;
	}

	public void setCheckpointFile(File checkpoint_path) {
		this.checkpoint_file = checkpoint_path;
		ASCommon.info("Using checkpoint: '"+checkpoint_path.getName()+"'");
	}
	public boolean getSetFirstWrite() {
		// Test-and-clear: the first call returns true and every later call returns false.
		boolean result = first_write;
		first_write = false;
		return result;
	}

	public boolean isFileCreated() {
		return file_created;
	}

	public void setFileCreated(boolean file_created) {
		this.file_created = file_created;
	}

	public long getBytesCount() {
		return bytes_count;
	}

	public void setBytesCount(long bytes_count) {
		this.bytes_count = bytes_count;
	}
	
	public long getRemaining() {
		// Based on bytes_count, not on completed: a size of 1000 with a bytes_count of 250 gives
		// 750.
		return size - bytes_count;
	}


	public boolean isTransferred() {
		return file_transferred;
	}
	public void setTransferred() {
		this.file_transferred = true;
	}
	
	public void updateCheckpoint() {
		if (checkpoint_file == null) {
			ASCommon.warning("No checkpoint file path set!");
			return;
		}
		// The first call creates the file with only size and modified, and no pos yet.
		if (!checkpoint_file.exists()) {
			JSONObject d = new JSONObject();
			d.put("size", this.getSize());
			d.put("modified", this.getModified());
			try {
				ASUtil.readWriteFile(checkpoint_file.getAbsolutePath(), d.toJSONString());
				ASCommon.info("Created checkpoint file.");
			} catch (Exception e) {
				ASCommon.warning(e);
				ASCCopy.log("[single file resume@"+uri+"] Saving checkpoint file crashed - resume will not be possible, "+e.toString());
				// Clearing the path makes every later call stop at the null check above, so one
				// failed save turns off checkpointing for this session.
				checkpoint_file = null;
				return;
			}
		}
		
		try {
			JSONObject d = ASUtil.readJSONFile(checkpoint_file);
			if (d != null) {
				// A missing pos reads as 0, and pos only moves forward: with 4096 stored and a
				// bytes_count of 2048 nothing is written, while a bytes_count of 8192 rewrites the
				// file with pos 8192.
				long pos = ASUtil.jsonGetLong(d, "pos", 0l);
				if (pos < this.getBytesCount()) {
					d.put("pos", this.getBytesCount());
					ASUtil.readWriteFile(checkpoint_file.getAbsolutePath(), d.toJSONString());
					ASCommon.info("[single file resume] Updated checkpoint file safe write position: "+this.getBytesCount());
				}
			}
		} catch (Exception e) {
			// Failures here are only logged, and the checkpoint path stays set, so the next call
			// tries again.
			ASCommon.warning(e);
			ASCommon.warning("Failed to update checkpoint!");
		}

		
		
	}

	/**
	 * Overrides Object.finalize. If the destination exists it is deleted first, and if that delete
	 * fails the rename is skipped so the temp file is kept. The finally block still runs after the
	 * early return in catch, so the checkpoint is removed and the chunks are cleared whether or
	 * not the rename succeeded.
	 */
	@Override
	public void finalize() {
		ASCommon.info("Finalising '"+this.getFilename()+"'");
		try {
			File f_destination = new File(path);
			boolean rename = true;
			if (f_destination.exists()) {
				ASCCopy.log(Level.WARNING,"Attempting to delete existing file '"+f_destination.getName()+"'");
				if (!f_destination.delete()) {
					ASCCopy.log(
						Level.WARNING,
						"FAILED to delete existing file '"+f_destination.getName()+"'"
						+", please check permissions!"
						+" Keeping temp file, this has to be resolved manually."
						);
					rename = false;
				}
			}
			if (rename) {
				File f_temp = this.getTempWritePath().toFile();
				ASCCopy.log(Level.INFO, "Renaming '"+f_temp.getName()+"'>'"+f_destination.getName()+"'");
				// renameTo reports failure by returning false rather than throwing, so its result
				// has to be checked.
				if (!f_temp.renameTo(f_destination)) {
					ASCCopy.log(
							Level.WARNING, 
							"FAILED to rename, please check permissions on '"+f_destination.getName()+"'"
									+ "! Keeping temp file, this has to be resolved manually."
					);
				}
			}
		} catch (Exception e) {
			ASCommon.warning(e);
			ASCommon.warning("Failed to cleanup file session! Details:  " + e.toString());
			return;
		} finally {
			if (this.checkpoint_file != null && this.checkpoint_file.exists()) {
				ASCommon.info("Removing checkpoint file: '"+checkpoint_file+"'");
				if (!this.checkpoint_file.delete()) {
					ASCCopy.log(
							Level.WARNING, 
							"FAILED to delete checkpoint file '"+this.checkpoint_file.getName()+"'"
							+", please check permissions!"
							+" Keeping file, this has to be resolved manually."
					);
				} else {
					ASCommon.info("Deleted checkpoint file: '"+this.checkpoint_file.getName());
				}
			}
			// ASHttpReader's wait-written command polls until this list is empty.
			this.setChunks(new ArrayList<ASHttpFileChunk>());
		}
		
		
		
	}
	
	
}
