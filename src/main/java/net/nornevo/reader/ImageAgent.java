/*
 * Gathers the image list for a comic source and renders a cover PNG from its first image. setSrc
 * must run first: it records the mode and fills mImageList, either from a folder's image files or
 * from a PackFileParser over an archive. getCover then picks the folder, zip or rar path by mode.
 * Each path decodes a reduced bitmap, and getCoverByBmp crops it to a portrait shape and writes it
 * under the download folder. One lazily created instance holds this state for all callers.
 */
package net.nornevo.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.cache.Utils;
import net.nornevo.reader.file.packageparser.PackFileParser;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.kervala.comicsreader.RarFile;

@SuppressLint("DefaultLocale")
public class ImageAgent {

    /**
     * Created on the first getInstance call and reused afterwards, so list, mode and parser
     * persist between setSrc calls.
     */
    private static volatile ImageAgent instance = null;

    /**
     * Absolute file paths in folder mode, or the parser's file list for an archive;
     * getCoverInFiles and getCoverInRar read only element 0.
     */
    private LinkedList<String> mImageList = null;

    private PackFileParser mParser;

    private ImageAgent() {
        mImageList = new LinkedList<String>();
        filter = new ArrayList<String>();
        filter.addAll(Arrays.asList(Consts.SUPPORT_IMAGE_FORMAT));
    }

    public static ImageAgent getInstance() {
        if (instance == null) {
            instance = new ImageAgent();
        }
        return instance;
    }

    /**
     * Mode 4 reports zero images even when the list holds entries.
     */
    public int getCount() {
        return (mMode == 4) ? 0 : mImageList.size();
    }

    private String mPackFilePath = null;

    /**
     * Cover lookup handles 0 (folder), 1 (zip) and 2 (rar); any other mode makes getCover return
     * null.
     */
    private int mMode = 0;

    /**
     * Takes the smaller of the two size ratios, truncated, so the sampled image stays at least as
     * large as the target on one side. Example: 1000x2000 against 200x200 gives ratios 5 and 10,
     * so the result is 5. Images smaller than the target give 0, which BitmapFactory treats as 1.
     */
    public static int calculateCoverSampleSize(int w, int h, int target_w,
            int target_h) {
        float wid_aspect = (float) w / target_w;
        float hei_aspect = (float) h / target_h;
        return (wid_aspect > hei_aspect) ? (int) hei_aspect : (int) wid_aspect;
    }

    public void setSrc(final int mode, File f) {

        if (mImageList == null) {
            mImageList = new LinkedList<String>();
        } else {
            mImageList.clear();
        }

        // The mode is stored even if the archive fails to parse, which leaves the list empty.
        mMode = mode;

        if (f.isDirectory()) {
            final File[] files = f.listFiles();
            if (files != null) {
                for (File currentFile : files) {
                    // Subfolders are skipped, not searched; order follows listFiles, which is
                    // unspecified.
                    if (!currentFile.isDirectory()
                            && isWantedFiles(currentFile.getName())) {
                        mImageList.add(currentFile.getAbsolutePath());
                    }
                }
            }
        } else {
            mPackFilePath = f.getAbsolutePath();
            mParser = new PackFileParser(mPackFilePath);
            // The list is replaced only when parsing succeeds and finds at least one file;
            // otherwise it stays empty after the clear above.
            if (mParser.parseFile()) {
                if (mParser.getSize() > 0 && mImageList != null) {
                    mImageList.clear();
                    mImageList.addAll(mParser.getFileList());
                }
            }
        }
    }

    private ArrayList<String> filter;

    private boolean isWantedFiles(String name) {
        // Hidden dot-files and macOS resource-fork entries are excluded before the
        // case-insensitive suffix match.
        if (name.startsWith(".") || name.startsWith("__MACOSX"))
            return false;
        for (String suffix : Consts.SUPPORT_IMAGE_FORMAT) {
            if (name.toLowerCase().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screen pixel area divided by bitmap pixel area; below 1 the bitmap has more pixels than the
     * screen.
     */
    private float getScaleRate(Bitmap bmp) {
        return (float) (Consts.screenWidth * Consts.screenHeight)
                / (float) (bmp.getWidth() * bmp.getHeight());
    }

    public String getCover(Context ctx, String index) {
        // Any exception from the chosen path is logged and turns into a null result.
        try {
            switch (mMode) {
                case 0:
                    return getCoverInFiles(ctx, index);
                case 1:
                    return getCoverInZip(ctx, index);
                case 2:
                    return getCoverInRar(ctx, index);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getCoverInRar(Context ctx, String index) {
        final String name = mImageList.get(0);
        RarFile file;
        try {
            // Opens the archive at the parser's path, not at mPackFilePath.
            file = new RarFile(mParser.mPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap bmp = file.getBitmap(name, Consts.COVER_SIZE_X, Consts.COVER_SIZE_Y);
        String coverFile = null;
        if (bmp != null)
            coverFile = getCoverByBmp(ctx, bmp, index);
        return coverFile;
    }

    private String getCoverInZip(Context ctx, String index) {
        String coverFile;
        ZipFile mZipFile = null;
        try {
            mZipFile = new ZipFile(mPackFilePath);
            final Enumeration<?> entries = mZipFile.entries();
            String coverName = "";
            // Walks entries in the zip's stored order and stops at the first image entry,
            // independent of mImageList.
            while (entries.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                boolean support = false;
                if (entry.isDirectory() || entryName.startsWith(".")
                        || entryName.startsWith("__MACOSX")) {
                    support = false;
                } else {
                    for (String suffix : Consts.SUPPORT_IMAGE_FORMAT) {
                        if (entryName.toLowerCase().endsWith(suffix)) {
                            support = true;
                            break;
                        }
                    }
                }
                if (support) {
                    if (ComicUtil.isEmpty(entryName))
                        continue;
                    coverName = entryName;
                    break;
                }
            }
            if (ComicUtil.isEmpty(coverName)) {
                return null;
            }

            ZipEntry entry = null;
            InputStream fs = null;
            entry = mZipFile.getEntry(coverName);
            fs = mZipFile.getInputStream(entry);
            // First pass reads only the dimensions; no pixels are decoded.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fs, null, o);
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            fs.close();
            // The first decode consumed the stream, so a fresh one is opened for the real decode.
            fs = mZipFile.getInputStream(entry);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = calculateCoverSampleSize(width_tmp, height_tmp,
                    Consts.COVER_SIZE_X, Consts.COVER_SIZE_Y);
            Bitmap bmp = BitmapFactory.decodeStream(fs, null, o2);
            fs.close();
            if (bmp == null) {
                return null;
            }
            fs.close();
            coverFile = getCoverByBmp(ctx, bmp, index);
        } catch (IOException e) {
            e.printStackTrace();
            coverFile = null;
        } finally {
            // Closing the zip also closes any entry stream still open from it.
            Utils.close(mZipFile);
        }
        return coverFile;
    }

    private String getCoverInFiles(Context ctx, String index) {
        Bitmap bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass fills outWidth and outHeight so a sample size can be chosen before
        // decoding pixels.
        BitmapFactory.decodeFile(mImageList.get(0), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateCoverSampleSize(options.outWidth,
                options.outHeight, Consts.COVER_SIZE_X, Consts.COVER_SIZE_Y);
        bmp = BitmapFactory.decodeFile(mImageList.get(0), options);
        String coverFile;
        Bitmap Newbmp = bmp;
        if (bmp == null) {
            coverFile = null;
        } else {
            float scaleRate = getScaleRate(bmp);
            // Shrinks only when the bitmap has more than about 11% more pixels than the screen.
            // Example: screen 1080x1920 and bitmap 2000x3000 give a rate of about 0.346, so the
            // result is 691x1036 and the original is recycled.
            if (scaleRate < 0.9) {
                Newbmp = Bitmap.createScaledBitmap(bmp,
                        (int) (bmp.getWidth() * scaleRate),
                        (int) (bmp.getHeight() * scaleRate), true);
                bmp.recycle();
            }
            coverFile = getCoverByBmp(ctx, Newbmp, index);
        }
        return coverFile;
    }

    /**
     * Writes to <download dir>/<COVER_PATH>/<index>.png. The path is returned whenever the folder
     * exists; an IOException from the write is only logged.
     */
    private String getCoverByBmp(Context ctx, Bitmap bmp, String index) {
        String coverPath = ComicUtil.getDownDir(ctx) + "/" + Consts.COVER_PATH;
        String coverFile = null;
        if (tryBuildFolder(coverPath)) {
            coverFile = coverPath + "/" + index + ".png";
            Bitmap tmp = getCoverInBmp(bmp);
            try {
                saveMyBitmap(tmp, coverFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return coverFile;
    }

    private Bitmap getCoverInBmp(Bitmap bmp) {
        Bitmap bitmap;
        if (bmp == null) {
            bitmap = null;
        } else if (bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            bitmap = bmp;
        } else {
            float legalRate = 1;
            float rate = (float) bmp.getWidth() / bmp.getHeight();
            // Width-to-height ratios from 0.5 to 1 are kept as they are.
            if (rate <= legalRate && rate >= 0.5) {
                bitmap = bmp;
            } else {
                Bitmap tmp = null;
                // Wider than tall: keeps a left strip 0.75 times the height wide. Example:
                // 1600x1000 becomes 750x1000.
                if (rate > legalRate) {
                    tmp = Bitmap.createBitmap(bmp, 0, 0,
                            (int) (bmp.getHeight() * 0.75), bmp.getHeight());
                    bmp.recycle();
                }
                // More than twice as tall as wide: keeps a top strip 1.33 times the width high.
                // Example: 400x1000 becomes 400x532.
                if (rate < 0.5) {
                    tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            (int) (bmp.getWidth() * 1.33));
                    bmp.recycle();
                }
                bitmap = tmp;
            }
        }
        return bitmap;
    }

    /**
     * True if the folder already exists or mkdirs creates it.
     */
    private static boolean tryBuildFolder(String path) {
        File f = new File(path);
        boolean result = f.exists();
        if (!result && f != null) {
            result = f.mkdirs();
        }
        return result;
    }

    public static String getCoverPath(Context ctx, Drawable d, String comicId) {
        String coverPath = ComicUtil.getDownDir(ctx) + "/" + Consts.COVER_PATH;
        String coverFile = null;
        if (tryBuildFolder(coverPath)) {
            // The extra ".cover" suffix keeps this file apart from the <index>.png files written
            // by getCoverByBmp.
            coverFile = coverPath + "/" + comicId + ".png" + ".cover";
            try {
                Bitmap bitmap;
                // A drawable that is not a BitmapDrawable throws ClassCastException here, which is
                // caught and yields null.
                bitmap = ((BitmapDrawable) d).getBitmap();
                saveMyBitmap(bitmap, coverFile);
            } catch (Exception e) {
                e.printStackTrace();
                coverFile = null;
            }
        }
        return coverFile;
    }

    /**
     * Overwrites any existing file. FileNotFoundException is only logged, while other IOExceptions
     * reach the caller after the stream is closed.
     */
    public static void saveMyBitmap(Bitmap bmp, String path) throws IOException {
        File f = new File(path);
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            Utils.close(fOut);
        }
    }

    static final int BUFFER = 2048;

}
