package com.belrora.leonardocezary.smsimporter.activity.scanner;

import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;

import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file reached from two roots, such as a removable root that is also the primary storage, is
 * listed once.
 */
public class FileScanner {
    private File rootDir;
    private List<File> foundFiles;
    private ImportActivity activity;

    public FileScanner(ImportActivity activity) {
        foundFiles = new ArrayList<>();
        this.activity = activity;
    }

    // list all files underneath rootDir that have extensions .vmsg or .msg
    private List<File> collectMessageFiles(File rootDir) {
        // listFiles returns null for unreadable paths or non-directories; those are skipped.
        // Subdirectories are handled by recursion, one level deeper per call.
        File[] list = rootDir.listFiles();
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory())
                    collectMessageFiles(list[i]);
                else if ((list[i].getName().endsWith(".vmsg") ||
                        list[i].getName().endsWith(".msg")) && !foundFiles.contains(list[i])) {
                    foundFiles.add(list[i]);
                }
            }
        }

        return foundFiles;
    }


    // find candidate external storage roots
    private String[] getExternalStorageRoots() {
        // the storage root is the part of the path before this
        String androidDir = "/Android";

        // temporary list
        List<String> storageRoots = new ArrayList<>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each entry is an app-specific directory such as
            // "/storage/1234-ABCD/Android/data/…/files". Splitting at "/Android" leaves
            // "/storage/1234-ABCD".
            File[] files = activity.getExternalFilesDirs(null);
            for (File file : files) {
                // stop at the first unavailable storage
                if (file == null) {
                    break;
                }

                String filePath = file.getPath();

                String[] dirs = filePath.split(androidDir);
                String rootPath = dirs[0];
                // use the right test for the API level
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // is the external drive removable
                    if (Environment.isExternalStorageRemovable(file)) {
                        storageRoots.add(rootPath);
                    }
                } else {
                    // check if the storage is mounted
                    if ("mounted".equals(EnvironmentCompat.getStorageState(file))) {
                        storageRoots.add(rootPath);
                    }
                }
            }
        }
        // Fallback when no root was found, which includes every device below KitKat.
        if (storageRoots.isEmpty()) {
            Process process;
            String output = "";
            try {
                ProcessBuilder processBuilder = new ProcessBuilder();
                processBuilder.command("sh", "-c", "mount | grep /dev/block/vold");
                processBuilder.redirectErrorStream(true);
                process = processBuilder.start();
                // wait for the process to finish
                process.waitFor();

                InputStream mountCommandOutput = process.getInputStream();

                byte[] buffer = new byte[1024];
                int length;
                while ((length = mountCommandOutput.read(buffer)) != -1) {
                    output += new String(buffer, 0, length);
                }
                mountCommandOutput.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // the third column of each mount line is the mount point
            if(!output.trim().isEmpty()){

                String[] mountPoints = output.split("\n");
                for (String item : mountPoints) {
                    // A line "/dev/block/vold/179:1 /mnt/ext_sd vfat …" yields "/mnt/ext_sd".
                    storageRoots.add(item.split(" ")[2]);
                }
            }
        }

        // for 23 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // remove anything that doesnt match the secondary storage UUID format
            for (int index = 0; index < storageRoots.size(); index++) {
                // The path is lowercased first so that uppercase UUIDs pass. The whole path must
                // end in the UUID: "/storage/1234-abcd" stays, while "/storage/emulated/0" is
                // removed.
                if (!storageRoots.get(index).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    // Stepping back one index rechecks the element that shifted into this slot.
                    storageRoots.remove(index);
                    index--;
                }
            }
        } else {
            // remove anything that doesn't have 'ext' or 'sdcard' in it.
            for (int index = 0; index < storageRoots.size(); index++) {
                // For example, "/mnt/extSdCard" stays because it contains "ext".
                if (!storageRoots.get(index).toLowerCase().contains("ext") &&
                        !storageRoots.get(index).toLowerCase().contains("sdcard")) {
                    storageRoots.remove(index);
                    index--;
                }
            }
        }

        // copy the list into an array
        String[] result = new String[storageRoots.size()];
        for (int index = 0; index < storageRoots.size(); index++) {
            result[index] = storageRoots.get(index);
        }

        return result;
    }

    public void scan( ) {
        String[] externalStorageRootPaths = getExternalStorageRoots();
        if(externalStorageRootPaths != null) {
            for (int i = 0; i < externalStorageRootPaths.length; i++) {
                if (externalStorageRootPaths[i] != null) {
                    File rootExternalStorage = new File(externalStorageRootPaths[i]);
                    collectMessageFiles(rootExternalStorage);
                }
            }
        }

        // search using Environment.getExternalStorageDirectory()
        rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        collectMessageFiles(rootDir);
    }

    public List<File> getFoundFiles() {
        return foundFiles;
    }
}
