/*
 * Builds and extracts zip archives that also carry a serialized descriptor entry holding each
 * entry's POSIX permissions, a version string and caller-supplied properties. Zipper walks the
 * given files and directories recursively and writes an entry for each, recording that entry's
 * permissions in its descriptor. It then serializes the descriptor as the last entry. Unzipper
 * reads the entries in archive order, extracts them under a destination directory while rejecting
 * names that resolve outside it, and deserializes the descriptor through a class filter. It
 * applies the recorded permissions only after every entry has been written.
 */
package com.ef.servicemanager.zip;

import com.ef.servicemanager.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip utility class
 */
public class EFZip {

    /**
     * Probed once when the class loads; Zipper reads this value, while each Unzipper repeats the
     * probe for itself.
     */
    private static final boolean isPosix = isPosixFileSystem();

    /**
     * EFZip descriptor of the zip contents
     */
    public static class EFZipDescriptor implements Serializable {

        /**
         * The state field is transient, so a descriptor read back from an archive has a null
         * state, which getState reports as Deserialized.
         */
        private enum State {
            Created,
            Deserialized
        };

        /**
         * Concatenated with the file name below, this gives the descriptor entry
         * ".efmeta/EFZipDescriptor.metadata", the name unzip compares entries against.
         */
        private static final String META_DIR_ENTRY_NAME = ".efmeta/";
        private static final String DESCRIPTOR_ENTRY_NAME = META_DIR_ENTRY_NAME + "EFZipDescriptor.metadata";
        /**
         * Archives must be read with the same value; a mismatch makes Java serialization reject
         * the descriptor with an InvalidClassException.
         */
        private static final long serialVersionUID = 1L;
        private final String efVersion;
        /**
         * Keyed by zip entry name, with directory names ending in "/"; on non-POSIX systems every
         * value is an empty set, which unzip skips.
         */
        private final Map<String, Set<PosixFilePermission>> permissions = new HashMap<>();
        private final Map<String, Object> properties = new HashMap<>();
        /**
         * Not serialized, so it is null after readObject; getState turns that null into
         * Deserialized.
         */
        private final transient State state;

        EFZipDescriptor() {
            this(null);
        }

        /**
         * The caller's map is copied, so later changes to it do not reach the descriptor; null
         * means no properties. The version comes from Utils at creation time, so a descriptor read
         * from an archive reports the version that wrote it.
         */
        EFZipDescriptor(Map<String, Object> properties) {
            this.state = State.Created;
            this.efVersion = Utils.getEFVersion();
            if (properties != null)
                this.properties.putAll(properties);
        }

        private State getState() {
            return state != null ? state : State.Deserialized;
        }

        String getEntryName() {
            return DESCRIPTOR_ENTRY_NAME;
        }

        void putPermissions(String entryName, Set<PosixFilePermission> permissions) {
            this.permissions.put(entryName, permissions);
        }

        Set<PosixFilePermission> getPermissions(String entryName) {
            return permissions.get(entryName);
        }

        public String getEfVersion() {
            return efVersion;
        }

        /**
         * Built from the permission keys, so it lists every file and directory entry Zipper
         * recorded; the result is a fresh copy wrapped as unmodifiable.
         */
        public Set<String> getEntryNames() {
            final Set<String> names = new HashSet<>(permissions.keySet());
            names.remove(DESCRIPTOR_ENTRY_NAME);
            return Collections.unmodifiableSet(names);
        }

        /**
         * Only a descriptor built in this process can be changed; one read from an archive throws.
         * A null value removes the key instead of storing null.
         */
        void setProperty(String key, Object value) {
            if (getState() == State.Deserialized)
                throw new UnsupportedOperationException();
            if (value != null)
                this.properties.put(key, value);
            else
                this.properties.remove(key);
        }

        /**
         * The cast is unchecked and type is not used, so a wrong type surfaces as a
         * ClassCastException at the caller's assignment, not here; a missing key gives null.
         */
        public <T> T getProperty(String key, Class<T> type) {
            return (T) this.properties.get(key);
        }

        public Set<String> getPropertyKeys() {
            return Collections.unmodifiableSet(properties.keySet());
        }

        @Override
        public String toString() {
            // The count is the number of recorded file and directory entries and excludes the
            // descriptor entry itself.
            return String.format("EFZipDescriptor (entry name (%s), efVersion (%s), num entries (%d))",
                    getEntryName(),
                    efVersion,
                    permissions.size());
        }

    }

    /**
     * Reads the permissions of the root directory; either an UnsupportedOperationException (a
     * non-POSIX provider) or an IOException makes the result false.
     */
    private static boolean isPosixFileSystem() {
        try {
            Files.getPosixFilePermissions(Paths.get("/"));
            return true;
        } catch (UnsupportedOperationException ex) { // NOSONAR
        } catch (IOException ex) {
        }

        return false;
    }

    private static class Zipper {

        /**
         * Recorded for every entry when the system is not POSIX; unzip treats an empty set as
         * "keep default permissions".
         */
        private static final Set<PosixFilePermission> EMPTY_POSIX_PERMISSIONS = new HashSet<>();
        private final Path archive;
        /**
         * A set drops duplicate paths, but its iteration order is unspecified, so the order of
         * top-level entries in the archive can vary.
         */
        private final Set<Path> paths = new HashSet<>();
        private final EFZipDescriptor descriptor;
        private final ScriptletEnvironment raldanor;

        Zipper(ScriptletEnvironment raldanor,
                Path archive,
                Collection<Path> paths) {
            this(raldanor, archive, paths, null);
        }

        /**
         * A null paths argument is rejected here, before the archive file is opened; archive and
         * raldanor are not checked.
         */
        Zipper(ScriptletEnvironment raldanor,
                Path archive,
                Collection<Path> paths,
                Map<String, Object> properties) {
            this.raldanor = raldanor;
            this.archive = archive;
            if (paths != null) {
                this.paths.addAll(paths);
                this.descriptor = new EFZipDescriptor(properties);
            } else
                throw new InvalidParameterException("Invalid null value for 'paths' parameter");

        }

        private Log getLog() {
            return raldanor.getLog(EFZip.class.getName());
        }

        private EFZipDescriptor getDesc() {
            return this.descriptor;
        }

        private boolean isPosix() {
            return EFZip.isPosix;
        }

        /**
         * Top-level items go in at the archive root under their own file name, so two inputs with
         * the same name give a duplicate entry, which ZipOutputStream rejects with a ZipException.
         * Paths that are neither regular files nor directories are skipped. The descriptor goes
         * last so it holds the permissions of every entry already written.
         */
        void zip() throws IOException {
            try (OutputStream os = Files.newOutputStream(archive);
                    ZipOutputStream zos = new ZipOutputStream(os);) {
                // Resolving a file name against the empty path gives the bare name, e.g. "a.txt",
                // placing top-level items at the archive root.
                final Path emptyPath = Paths.get("");
                for (Path fsEntry : paths) {
                    if (Files.isRegularFile(fsEntry))
                        zipFile(emptyPath, fsEntry, zos);
                    else if (Files.isDirectory(fsEntry))
                        zipDir(emptyPath, fsEntry, zos);
                }
                zipDescriptor(zos);
                zos.flush();
            }
        }

        /**
         * The descriptor is serialized fully into memory first and then written as a single entry.
         */
        private void zipDescriptor(ZipOutputStream zos) throws IOException {
            try (
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(bos);) {
                oos.writeObject(getDesc());
                oos.flush();
                bos.flush();
                // Taken after both flushes so that data still buffered in the object stream is
                // included in the entry.
                final byte[] buffer = bos.toByteArray();

                zos.putNextEntry(new ZipEntry(getDesc().getEntryName()));
                zos.write(buffer);
                zos.closeEntry();
                getLog().debug(String.format("EFZip file (%s), Added %s", archive, getDesc()));
            }
        }

        /**
         * path is the prefix of the parent entry; e.g. prefix "conf" and file
         * "/x/y/app.properties" give the entry "conf/app.properties".
         */
        private void zipFile(Path path, Path file, ZipOutputStream zos) throws IOException {
            final byte[] buffer = new byte[4096];
            try (InputStream fis = Files.newInputStream(file);) {
                final String entryName = path.resolve(file.getFileName()).toString();
                getLog().debug(String.format("EFZip file (%s), Adding (%s)", archive, entryName));
                ZipEntry zipEntry = new ZipEntry(entryName);
                // Stores the file's modification time so unzip can restore it.
                zipEntry.setTime(Files.getLastModifiedTime(file).toMillis());
                zos.putNextEntry(zipEntry);
                int len;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                // Permissions are recorded only after the entry is fully written, so a file whose
                // read fails gets no descriptor record.
                updateDescriptor(entryName, file);
            }
        }

        /**
         * Permissions are read from the live file system at zip time.
         */
        private void updateDescriptor(final String entryName, final Path file) throws IOException {
            Set<PosixFilePermission> perms;
            if (isPosix())
                perms = Files.getPosixFilePermissions(file);
            else
                perms = EMPTY_POSIX_PERMISSIONS;

            getDesc().putPermissions(entryName, perms);
        }

        /**
         * An entry is written for the directory itself first, so it is recreated on extraction
         * even if empty. The method then recurses with dirPath as the new prefix. Failures on a
         * child are logged and skipped, but failures while writing this directory's own entry
         * propagate to the caller.
         */
        private void zipDir(Path path, Path dir, ZipOutputStream zos) throws IOException {
            if (dir == null || !Files.isDirectory(dir))
                return;
            final Path dirPath = path.resolve(dir.getFileName());
            // For example "conf" becomes "conf/", the trailing slash that ZipEntry.isDirectory
            // checks for on unzip.
            final String entryName = zipDirName(dirPath.toString());
            getLog().debug(String.format("EFZip file (%s), Adding (%s)", archive, entryName));
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipEntry.setTime(Files.getLastModifiedTime(dir).toMillis());
            zos.putNextEntry(zipEntry);
            zos.closeEntry();
            updateDescriptor(entryName, dir);

            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir);) {
                for (Path fsEntry : dirStream) {
                    try {
                        if (Files.isRegularFile(fsEntry))
                            zipFile(dirPath, fsEntry, zos);
                        else if (Files.isDirectory(fsEntry))
                            zipDir(dirPath, fsEntry, zos);
                    } catch (/**
                              * Protect against latent exception (broken files)
                              */
                    Exception exc) {
                        // One broken file or subtree is logged here, and the remaining children of
                        // this directory are still added.
                        getLog().error(String.format("EFZip file (%s) - Error adding (%s)", archive, fsEntry), exc);
                    }
                }
            } catch (IOException exc) {
                // If the listing cannot be opened, the error is only logged and the directory's
                // own entry stays in the archive.
                getLog().error(String.format("EFZip file (%s) - Error adding (%s)", archive, dir), exc);
            }

        }

        /**
         * Appends the trailing slash only when it is missing; a null name passes through
         * unchanged.
         */
        private String zipDirName(String name) {
            return name == null || name.endsWith("/") ? name : name + "/";
        }
    }

    private static class Unzipper {
        final Path archive;
        final Path destDir;
        final boolean isPosix = EFZip.isPosixFileSystem();
        final ScriptletEnvironment raldanor;

        public Unzipper(ScriptletEnvironment raldanor, Path archive, Path destDir) {
            this.raldanor = raldanor;
            this.archive = archive;
            // Made absolute so that resolveEntry's startsWith check compares two absolute paths.
            this.destDir = destDir.toAbsolutePath();
        }

        private boolean isPosix() {
            return isPosix;
        }

        private Log getLog() {
            return raldanor.getLog(EFZip.class.getName());
        }

        // Rejects entries that would be extracted outside the destination directory
        private Path resolveEntry(String entryName) throws IOException {
            // For example, with destDir /tmp/out the entry "../etc/x" normalizes to /tmp/etc/x,
            // which fails the check; the thrown IOException aborts the whole unzip.
            final Path fsEntry = destDir.resolve(entryName).normalize();
            if (!fsEntry.startsWith(destDir.normalize()))
                throw new IOException(String.format("EFZip file (%s), Invalid entry (%s)", archive, entryName));
            return fsEntry;
        }

        /**
         * The descriptor may appear anywhere in the enumeration, so permissions are applied only
         * after the loop, once every path exists. Files.copy without options throws
         * FileAlreadyExistsException when the target exists, so extracting over existing files
         * fails.
         */
        void unzip() throws IOException {
            EFZipDescriptor desc = null;
            final Map<String, Path> entryPaths = new HashMap<>();
            try (ZipFile zipFile = new ZipFile(archive.toFile(), ZipFile.OPEN_READ)) {
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    if (EFZipDescriptor.DESCRIPTOR_ENTRY_NAME.equals(zipEntry.getName())) {
                        desc = unzipDescriptor(zipFile, zipEntry);
                    } else {
                        final Path fsEntry = resolveEntry(zipEntry.getName());
                        if (zipEntry.isDirectory()) {
                            Files.createDirectories(fsEntry);
                        } else {
                            try (InputStream is = zipFile.getInputStream(zipEntry);) {
                                // The parent is created here because an archive may lack directory
                                // entries or list them after their files.
                                Files.createDirectories(fsEntry.getParent());
                                Files.copy(is, fsEntry);
                            }
                        }
                        Files.setLastModifiedTime(fsEntry, FileTime.fromMillis(zipEntry.getTime()));
                        // Keyed by the raw entry name so that it matches the descriptor's
                        // permission keys.
                        entryPaths.put(zipEntry.getName(), fsEntry);
                    }
                }
            }
            // If a descriptor exists but the system is not POSIX, nothing is applied and nothing
            // is logged; only a missing descriptor is reported.
            if (isPosix() && desc != null) {
                getLog().debug(String.format("EFZip file (%s), %s", archive, desc));
                for (String entryName : entryPaths.keySet()) {
                    // an entry without permissions (not in the descriptor, or archived on a non-POSIX system) keeps its defaults
                    final Set<PosixFilePermission> permissions = desc.getPermissions(entryName);
                    if (permissions != null && !permissions.isEmpty())
                        Files.setPosixFilePermissions(entryPaths.get(entryName), permissions);
                }
            } else if (desc == null) {
                getLog().info(String.format("EFZip file (%s), No EFZipDescriptor found", archive));
            }
        }

        /**
         * Returns null both when the archive has no descriptor entry and when a class cannot be
         * found while reading it.
         */
        static EFZipDescriptor unzipDescriptor(Path archive) throws IOException {
            EFZipDescriptor desc = null;
            try (ZipFile zipFile = new ZipFile(archive.toFile(), ZipFile.OPEN_READ);) {
                final ZipEntry descEntry = zipFile.getEntry(EFZipDescriptor.DESCRIPTOR_ENTRY_NAME);
                if (descEntry != null)
                    desc = unzipDescriptor(zipFile, descEntry);
            }

            return desc;
        }

        /**
         * Listed classes are allowed and "!*" rejects all others, causing an InvalidClassException
         * (an IOException) that propagates. Property values must therefore be of these types for
         * the descriptor to be readable.
         */
        private static final String DESCRIPTOR_CLASSES = EFZipDescriptor.class.getName() + ";java.util.HashMap;java.util.Map$Entry;"
                + "java.util.HashSet;java.nio.file.attribute.PosixFilePermission;java.lang.Enum;java.lang.String;!*";

        /**
         * A ClassNotFoundException becomes null, which callers treat as "no descriptor found".
         */
        private static EFZipDescriptor unzipDescriptor(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
            try {
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        ObjectInputStream ois = new ObjectInputStream(is);) {
                    // only the classes an EFZipDescriptor holds are read
                    ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(DESCRIPTOR_CLASSES));
                    return (EFZipDescriptor) ois.readObject();
                }
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        /**
         * Works like unzip() but extracts only selected entries; a null or empty collection
         * selects everything. Permissions are applied only to the entries actually extracted.
         */
        void unzip(Collection<String> targetEntryNames) throws IOException {
            final Map<String, Path> entryPaths = new HashMap<>();
            final boolean hasTargetEntries = targetEntryNames != null && targetEntryNames.size() > 0;
            // Names become Paths, so matching compares whole name elements; on a Unix file system
            // "conf/" and "conf" become the same Path.
            final Set<Path> targetEntryPaths = hasTargetEntries ? makePathSet(targetEntryNames) : new HashSet<>();
            EFZipDescriptor desc = null;
            try (ZipFile zipFile = new ZipFile(archive.toFile(), ZipFile.OPEN_READ)) {
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    String entryName = zipEntry.getName();
                    if (EFZipDescriptor.DESCRIPTOR_ENTRY_NAME.equals(entryName)) {
                        desc = unzipDescriptor(zipFile, zipEntry);
                    } else {
                        // Skipped entries never reach resolveEntry, so a bad name outside the
                        // selection does not abort the extraction.
                        if (hasTargetEntries && !isToUnzip(targetEntryPaths, entryName)) {
                            continue;
                        }
                        final Path fsEntry = resolveEntry(entryName);
                        if (zipEntry.isDirectory()) {
                            Files.createDirectories(fsEntry);
                        } else {
                            try (InputStream is = zipFile.getInputStream(zipEntry);) {
                                Files.createDirectories(fsEntry.getParent());
                                // As in unzip(), an existing target file makes Files.copy throw.
                                Files.copy(is, fsEntry);
                            }
                        }
                        Files.setLastModifiedTime(fsEntry, FileTime.fromMillis(zipEntry.getTime()));
                        entryPaths.put(entryName, fsEntry);
                    }
                }
            }
            if (isPosix() && desc != null) {
                getLog().debug(String.format("EFZip file (%s), %s", archive, desc));
                for (String entryName : entryPaths.keySet()) {
                    // an entry without permissions (not in the descriptor, or archived on a non-POSIX system) keeps its defaults
                    final Set<PosixFilePermission> permissions = desc.getPermissions(entryName);
                    if (permissions != null && !permissions.isEmpty())
                        Files.setPosixFilePermissions(entryPaths.get(entryName), permissions);
                }
            } else if (desc == null) {
                getLog().info(String.format("EFZip file (%s), No EFZipDescriptor found", archive));
            }
        }

        private Set<Path> makePathSet(Collection<String> pathStrings) {
            final Set<Path> paths = new HashSet<>();
            for (String pathStr : pathStrings) {
                paths.add(Paths.get(pathStr));
            }
            return paths;
        }

        /**
         * An entry is selected when it equals a target, lies under a target, or is an ancestor of
         * one. For example, target "conf/app" selects "conf/" and "conf/app/x.txt" but not
         * "conf/other.txt". Path.startsWith matches whole elements, so "conf/application" does not
         * match.
         */
        private boolean isToUnzip(Set<Path> targetEntryPaths, String entryName) {
            final Path entryPath = Paths.get(entryName);
            boolean isToUnzip = targetEntryPaths.contains(entryPath);
            if (!isToUnzip) {
                for (Path targetEntryPath : targetEntryPaths) {
                    isToUnzip = targetEntryPath.startsWith(entryPath) || entryPath.startsWith(targetEntryPath);
                    if (isToUnzip)
                        break;
                }
            }
            return isToUnzip;
        }

    }

    /**
     * Each call builds a new Zipper that creates or overwrites archiveFile.
     */
    public static void zip(ScriptletEnvironment raldanor, Path archiveFile, Collection<Path> paths)
            throws FileNotFoundException, IOException {
        new Zipper(raldanor, archiveFile, paths).zip();
    }

    public static void zip(ScriptletEnvironment raldanor,
            Path archiveFile,
            Collection<Path> paths,
            Map<String, Object> properties)
                    throws FileNotFoundException, IOException {
        new Zipper(raldanor, archiveFile, paths, properties).zip();
    }

    public static void unzip(ScriptletEnvironment raldanor, Path archiveFile, Path destDir)
            throws IOException {
        new Unzipper(raldanor, archiveFile, destDir).unzip();
    }

    /**
     * An empty varargs array becomes an empty list, which extracts every entry.
     */
    public static void unzip(ScriptletEnvironment raldanor, Path archiveFile, Path destDir, String... entryNames)
            throws IOException {
        unzip(raldanor, archiveFile, destDir, Arrays.asList(entryNames));
    }

    public static void unzip(ScriptletEnvironment raldanor,
            Path archiveFile,
            Path destDir,
            Collection<String> entryNames)
                    throws IOException {
        new Unzipper(raldanor, archiveFile, destDir).unzip(entryNames);
    }

    /**
     * Reads only the descriptor, extracts no files, and returns null when the archive has none.
     */
    public static EFZipDescriptor unzipDecriptor(Path archivePath) throws IOException {
        return Unzipper.unzipDescriptor(archivePath);
    }

}
