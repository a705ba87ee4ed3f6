package com.ixtaro.copy.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class ASCSessionFileListMsg implements Serializable {

    private static final long serialVersionUID = -7644191670312712061L;

    public ArrayList uris;

    /** Indication if set recursive */
    public boolean recursive;

    /** Indication to if ownership was set, will have indication on each entry */
    public boolean ownership;
    /** Indication to if POSIX file permissions was set */
    public boolean permissions;

    /** Total number of file listed */
    public int count;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n recursive: ").append(recursive);
        sb.append("\n o: ").append(ownership);
        sb.append("\n p: ").append(permissions);
        sb.append("\n uris(" + uris.size() + "): ");
        for (ASCSessionFileListMsgDirectoryEntry dir : (ArrayList<ASCSessionFileListMsgDirectoryEntry>) uris) {
            sb.append(dir.toString(0));
        }
        sb.append("\n count: ").append(count);
        return sb.toString();
    }

    /**
     * Wrapper class for holding directory listings set in message.
     */
    public class ASCSessionFileListMsgDirectoryEntry implements Serializable {

        private static final long serialVersionUID = 6254614382581709653L;

        public UUID id;

        public String name;

        public boolean isDirectory;

        public long size;

        public long modified;

        public ArrayList files;

        public String ownership;
        public String permissions;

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
                for (ASCSessionFileListMsgDirectoryEntry sub : (ArrayList<ASCSessionFileListMsgDirectoryEntry>) files) {
                    sb.append(sub.toString(level + 1));
                }
            }
            return sb.toString();
        }
    }
}
