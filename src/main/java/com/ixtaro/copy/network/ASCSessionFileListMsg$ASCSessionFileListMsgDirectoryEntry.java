package com.ixtaro.copy.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Wrapper class for holding directory listings set in message.
 */
public class ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry implements Serializable {

    private static final long serialVersionUID = 6254614382581709653L;

    public UUID id;

    public String name;

    public boolean isDirectory;

    public long size;

    public long modified;

    public ArrayList files;

    public String ownership;
    public String permissions;

    final ASCSessionFileListMsg this$0;

    public ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry(ASCSessionFileListMsg parent) {
        this$0 = parent;
    }

    public String toString(int level) {
        String indent = " ";
        while (indent.length() < (level << 1))
            indent += " ";

        StringBuilder sb = new StringBuilder();
        sb.append("\n" + indent + "  ").append(name);
        if (ownership != null) {
            sb.append(", o: " + ownership);
        }
        if (permissions != null) {
            sb.append(", p: " + permissions);
        }
        if (id != null) {
            sb.append(" (id: ").append(id);
            sb.append(", dir: ").append(isDirectory ? "true" : "false");
            sb.append(", size: ").append(size);
            sb.append(", modified: ").append(modified);
            sb.append(")");
        }
        if (files != null) {
            sb.append(" (").append(files.size()).append("):");
            for (ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry sub : (ArrayList<ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry>) files) {
                sb.append(sub.toString(level + 1));
            }
        }
        return sb.toString();
    }
}
