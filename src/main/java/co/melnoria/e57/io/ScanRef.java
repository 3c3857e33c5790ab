/*
 * Points at one Data3D entry in a file by path and index, with the Data3D filled in once it is
 * read. An index of -1 means no particular entry, and the protected fields let ScanDirectoryReader
 * set index and data3D directly.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.structs.Data3D;

import java.nio.file.Path;

public class ScanRef {

        protected Path path;
        protected int index = -1;
        protected Data3D data3D;

    public Path getPath() {
        return path;
    }
    public int getIndex() {
        return index;
    }

    public Data3D getData3D() {
        return data3D;
    }

  private ScanRef() {

   }

        public ScanRef(Path path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // Path and data3D are left out when null.
            return "Scan ["
                + (path != null ? ("path=" + path + ", ") : "")
                + "index=" + index + ", "
                + (data3D != null ? ("data3D=" + data3D) : "")
                + "]";
        }

    // lets subclasses in this package reach the private no-path constructor
    ScanRef(byte marker) {
        this();
    }

    }
