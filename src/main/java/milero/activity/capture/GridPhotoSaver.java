/*
 * Builds one JPEG collage from a batch of photos on a background thread and reports the output
 * path through SaveCallback. setGridFiles first copies the inputs into index-named work files and
 * records the grid size. setPoint, setUseFragments, rotation and mode then tune the pass, and one
 * of saveMultiGrid, saveFragments or saveSelectedFragment lays the work files out with an
 * EditEngine using spacing and colour preferences. That save calls onSaved from its worker thread
 * and then deletes the work files. The work-file list is shared, unsynchronised state that each
 * save clears, so each batch needs its own setGridFiles call.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.alletro.ImageItem;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.rensabex.EditEngine;

import java.util.ArrayList;
import java.util.List;

public class GridPhotoSaver {
    public interface SaveCallback {
        /**
         * 图片保存结束的回调
         *
         * @param path    图片保存的路径（失败时为null）
         * @param success 是否保存成功（true表示保存成功）
         */
        boolean onSaved(String path, boolean success);
    }

    /**
     * Degrees applied to every tile by saveMultiGrid; in all three saves, 90 or 270 swaps the
     * width and height used to size the collage.
     */
    public int rotation;
    /**
     * Passed to EditEngine.flip for every tile, in saveMultiGrid only.
     */
    public int mode;
    private SaveCallback callback;
    private Context context = null;
    private boolean flagA = false;
    private boolean flagB = false;
    private int rows;
    private int columns;
    /**
     * Read by saveFragments, when useFragments is false, as one ImageItem per work file at the
     * same index.
     */
    private List photoInfos;
    /**
     * Point handed to getCollageFileOfCircle by saveSelectedFragment; set it through setPoint
     * before that save.
     */
    private int pointX;
    private int pointY;
    /**
     * Output path, rebuilt in the original-photo directory whenever a save finds a readable first
     * image, then passed to onSaved.
     */
    private String originPath;
    /**
     * When false, saveFragments cuts each work file down to its own strip before assembling; when
     * true the files are placed whole.
     */
    public boolean useFragments = false;

    public void setUseFragments(boolean useFragments) {
        this.useFragments = useFragments;
    }

    public void setPoint(int x, int y) {
        pointX = x;
        pointY = y;
    }

    public GridPhotoSaver(Context context, SaveCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    // without the last "/"
    private String getParentPath(String filePath) {
        String parentPath = null;
        if (filePath != null) {
            int lastIdx = filePath.lastIndexOf("/");
            if (-1 != lastIdx) {
                parentPath = filePath.substring(0, lastIdx);
            }
        }

        return parentPath;
    }

    // contain "."
    private String getExtension(String filePath) {
        String ext = null;
        if (filePath != null) {
            int lastIdx = filePath.lastIndexOf(".");
            if (-1 != lastIdx) {
                ext = filePath.substring(lastIdx);
            }
        }

        return ext;
    }

    /**
     * Work-file copies made by setGridFiles, in input order; the save methods read them by index,
     * then delete them and clear the list.
     */
    private List filePaths = new ArrayList();

    // cols: the count of columns, rows: the count of rows
    public void setGridFiles(int cols, int rows, List filePaths) {
        columns = cols;
        this.rows = rows;
        for (int i = 0; i < filePaths.size(); i++) {
            String gridFilePath = (String) filePaths.get(i);
            String parentPath = getParentPath(gridFilePath);
            String childPath = getExtension(gridFilePath);
            String dstPath = null;
            if (null != parentPath && null != childPath) {
                dstPath = parentPath + "/" + i + childPath;
                boolean copyResult = FileUtils.copyFileFromPath(gridFilePath, dstPath);
                if (!copyResult) {
                    // copy file error, clear work files
                    for (i = 0; i < this.filePaths.size(); i++) {
                        FileUtils.deletePath((String) this.filePaths.get(i));
                    }
                    this.filePaths.clear();
                    return;// 虽然这里返回了，但是setGridFiles这里不会来这里直接抛异常，待处理
                } else {
                    this.filePaths.add(dstPath);
                }
            }
        }
    }

    // call this func after setGridFiles, if save successfully, callback will notify positive result
    public void saveMultiGrid() {
        // Runs off the calling thread, so onSaved is invoked on this worker thread and filePaths
        // must not change until the run ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                BitmapUtils.Size2 imgSize = null;
                if (!filePaths.isEmpty()) {
                    // Only the first work file's size is read; every layout size below is based on
                    // it.
                    imgSize = BitmapUtils.getImageSize((String) filePaths.get(0));
                }

                // An empty list or an unreadable first image ends the run with onSaved(null,
                // false), and the work files are then kept.
                if (imgSize == null) {
                    if (callback != null) {
                        callback.onSaved(null, false);
                    }
                } else {
                    int collageParam = -1;
                    EditEngine engine = new EditEngine();
                    engine.ensureHandle();
                    originPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);

                    int printWidth = imgSize.width, printHeight = imgSize.height;
                    // Example: a 4000x3000 image with rotation 90 gives printWidth 3000 and
                    // printHeight 4000.
                    if (rotation == 90 || rotation == 270) {
                        printWidth = imgSize.height;
                        printHeight = imgSize.width;
                    }

                    String type = PrefsUtil.getString("multi_grid_type", "2x2");
                    // A non-zero rows means a regular grid; otherwise the multi_grid_type
                    // preference picks the layout, and its default "2x2" matches no art case, so
                    // setCollageFiles is then not called.
                    if (rows != 0) {
                        engine.setCollageFiles(columns, rows, printWidth, printHeight, originPath);

                    } else if (type.equals("art_1")) {
                        // The art layouts scale the base size, e.g. printWidth 1000 and
                        // printHeight 1500 give 2500x2500 for art_1 and 3000x3000 for art_4.
                        engine.setCollageFiles(columns, rows, printWidth + printHeight, printHeight + printWidth, originPath);
                    } else if (type.equals("art_2")) {
                        engine.setCollageFiles(columns, rows, printWidth * 2, printHeight * 2, originPath);
                    } else if (type.equals("art_3")) {
                        engine.setCollageFiles(columns, rows, printWidth * 4, printHeight * 4, originPath);
                    } else if (type.equals("art_4")) {
                        engine.setCollageFiles(columns, rows, printWidth * 3, printHeight * 2, originPath);
                    } else if (type.equals("art_5")) {
                        engine.setCollageFiles(columns, rows, printWidth * 2, printHeight * 3, originPath);
                    } else if (type.equals("art_6")) {
                        engine.setCollageFiles(columns, rows, printWidth * 4, printHeight * 4, originPath);
                    } else if (type.equals("art_7")) {
                        engine.setCollageFiles(columns, rows, printWidth * 3, printHeight * 3, originPath);
                    } else if (type.equals("art_8")) {
                        engine.setCollageFiles(columns, rows, printWidth * 2, printHeight * 2, originPath);
                    } else if (type.equals("art_9")) {
                        engine.setCollageFiles(columns, rows, printWidth * 2, printHeight * 2, originPath);
                    } else if (type.equals("art_10")) {
                        engine.setCollageFiles(columns, rows, printWidth * 3, printHeight * 3, originPath);
                    } else if (type.equals("art_11")) {
                        engine.setCollageFiles(columns, rows, printWidth * 2, printHeight * 2, originPath);
                    } else if (type.equals("art_12")) {
                        // art_12 and art_13 use printWidth alone: for 1000 they pass 400, 800 and
                        // 1000 with a 2200 square, or 800 and 1000 with an 1800 square; the casts
                        // truncate toward zero.
                        engine.getArt12Point((int) (printWidth * 0.4f), (int) (printWidth * 0.8f), printWidth);
                        engine.setCollageFiles(columns, rows, (int) (printWidth * 2.2f), (int) (printWidth * 2.2f), originPath);
                    } else if (type.equals("art_13")) {
                        engine.getArt13Point((int) (printWidth * 0.8f), printWidth);
                        engine.setCollageFiles(columns, rows, (int) (printWidth * 1.8f), (int) (printWidth * 1.8f), originPath);
                    } else if (type.equals("art_14")) {
                        // art_14 uses printHeight for both sides.
                        engine.setCollageFiles(columns, rows, printHeight, printHeight, originPath);
                    }


                    // Gap width for setSpaceWidth: none 0, light 4, bold 10, and any other value
                    // keeps 0.
                    int spaceWidth = 0;
                    String spaceWidthKey = PrefsUtil.getString("multi_grid_space", "light");
                    if (spaceWidthKey.equals("none")) {
                        spaceWidth = 0;
                    } else if (spaceWidthKey.equals("light")) {
                        spaceWidth = 4;
                    } else if (spaceWidthKey.equals("bold")) {
                        spaceWidth = 10;
                    }

                    // An unrecognised colour name leaves setSpaceRGB uncalled.
                    String color = PrefsUtil.getString("multi_grid_space_color", "white");
                    if (color.equals("white")) {
                        engine.setSpaceRGB(255, 255, 255);
                    } else if (color.equals("black")) {
                        engine.setSpaceRGB(0, 0, 0);
                    } else if (color.equals("blue")) {
                        engine.setSpaceRGB(7, 122, 251);

                    }
                    engine.setSpaceWidth(spaceWidth);


                    // Each tile is loaded, rotated, flipped and written back over its own work
                    // file at quality 95, then placed.
                    for (int c = 0; c < filePaths.size(); c++) {
                        engine.setSource((String) filePaths.get(c), 1);
                        engine.rotate(rotation);
                        // If no placement branch below matches the type, this flip result is what
                        // decides success.
                        collageParam = engine.flip(mode);

                        // If the write-back fails, the tile is not placed, collageParam is set to
                        // -1 and no later tile is placed.
                        if (engine.saveCompressed((String) filePaths.get(c), 95)) {
                            if (rows != 0) {
                                // Row-major placement: with 3 columns, tile 4 goes to column 1,
                                // row 1.
                                collageParam = engine.getCollageFileOfIndex(c % columns, c / columns);

                            } else if (type.equals("art_1")) {
                                collageParam = engine.getCollageFileArt1(c);
                            } else if (type.equals("art_2")) {
                                collageParam = engine.getCollageFileArt2(c);
                            } else if (type.equals("art_3")) {
                                collageParam = engine.getCollageFileArt3(c);
                            } else if (type.equals("art_4")) {
                                collageParam = engine.getCollageFileArt4(c);
                            } else if (type.equals("art_5")) {
                                collageParam = engine.getCollageFileArt5(c);
                            } else if (type.equals("art_6")) {
                                collageParam = engine.getCollageFileArt6(c);
                            } else if (type.equals("art_7")) {
                                collageParam = engine.getCollageFileArt7(c);
                            } else if (type.equals("art_8")) {
                                collageParam = engine.getCollageFileArt8(c);
                            } else if (type.equals("art_9")) {
                                collageParam = engine.getCollageFileArt9(c);
                            } else if (type.equals("art_10")) {
                                collageParam = engine.getCollageFileArt10(c);
                            } else if (type.equals("art_11")) {
                                collageParam = engine.getCollageFileArt11(c);
                            } else if (type.equals("art_12")) {
                                collageParam = engine.getCollageFileArt12(c);
                            } else if (type.equals("art_13")) {
                                collageParam = engine.getCollageFileArt13(c);
                            } else if (type.equals("art_14")) {
                                collageParam = engine.getCollageFileArt14(c);
                            }
                        } else {
                            collageParam = -1;
                            break;
                        }
                    }
                    engine.release();

                    if (callback != null) {
                        // Only the last tile's result is checked, with 0 meaning success; earlier
                        // results are overwritten.
                        callback.onSaved(originPath, collageParam == 0);
                    }

                    // clear work files
                    for (i = 0; i < filePaths.size(); i++) {
                        FileUtils.deletePath((String) filePaths.get(i));
                    }
                    filePaths.clear();

                }
            }
        }).start();

    }

    /**
     * Assembles the work files as a row-major grid, first cutting each into a strip when
     * useFragments is false; columns must be non-zero, and rows too in strip mode, as both are
     * divisors.
     */
    public void saveFragments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapUtils.Size2 imgSize = null;
                if (!filePaths.isEmpty()) {
                    imgSize = BitmapUtils.getImageSize((String) filePaths.get(0));
                }

                if (imgSize == null) {
                    if (callback != null) {
                        callback.onSaved(null, false);
                    }
                } else {

                    if (!useFragments) {

                        // Each of the n work files yields one strip, taken at its own index, from
                        // a picture rendered at the first file's size.
                        int partCount = filePaths.size();
                        for (int imgIdx = 0; imgIdx < filePaths.size(); imgIdx++) {

                            String path = (String) filePaths.get(imgIdx);
                            EditEngine engine = new EditEngine();
                            engine.ensureHandle();

                            engine.setSource(path, 1);


                            // The filter flip runs only for items without effect parameters whose
                            // effectType is not 22.
                            if (((ImageItem) photoInfos.get(imgIdx)).getParams() == null && ((ImageItem) photoInfos.get(imgIdx)).effectType != 22) {
                                engine.flip(((ImageItem) photoInfos.get(imgIdx)).filterType);
                            }

                            engine.ensureEffect(((ImageItem) photoInfos.get(imgIdx)).effectType);
                            engine.renderEffect(imgSize.width, imgSize.height, 90, ((ImageItem) photoInfos.get(imgIdx)).getParams());
                            engine.releaseEffect();
                            // After the quarter turn, the crop treats the picture as
                            // imgSize.height wide and imgSize.width tall.
                            engine.rotate(90);
                            Rect area = new Rect();
                            area.left = 0;
                            // Strips stack down the turned picture: width 1000 and 3 files give
                            // tops 0, 333 and 666, each 333 tall, because the division truncates.
                            area.top = imgSize.width * imgIdx / partCount;
                            area.right = imgSize.height;
                            area.bottom = area.top + imgSize.width / partCount;
                            engine.crop(area.left, area.top, area.right, area.bottom);
                            // The strip replaces the work file, so the assembly below loads
                            // strips, not full images.
                            engine.saveCompressed(path, 95);
                            engine.release();
                        }

                    }


                    EditEngine engine = new EditEngine();
                    engine.ensureHandle();
                    int collageParam = -1;
                    originPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);

                    int printWidth = imgSize.width, printHeight = imgSize.height;
                    // In strip mode the sizes are swapped to match the turned strips whatever
                    // rotation is.
                    if (rotation == 90 || rotation == 270 || !useFragments) {
                        printWidth = imgSize.height;
                        printHeight = imgSize.width;
                    }
                    if (!useFragments) {
                        // The turned size is divided by the grid, e.g. 3000x4000 over 1 column and
                        // 4 rows gives 3000x1000, the size of each strip cut above.
                        engine.setCollageFiles(columns, rows, printWidth / columns, printHeight / rows, originPath);
                    } else {
                        engine.setCollageFiles(columns, rows, printWidth, printHeight, originPath);
                    }

                    int spaceWidth = 0;
                    // Fragment gaps use their own preferences: light 2, bold 5, and any other
                    // value 0.
                    String spaceWidthKey = PrefsUtil.getString("fragment_space", "light");
                    if (spaceWidthKey.equals("none")) {
                        spaceWidth = 0;
                    } else if (spaceWidthKey.equals("light")) {
                        spaceWidth = 2;
                    } else if (spaceWidthKey.equals("bold")) {
                        spaceWidth = 5;
                    }

                    String color = PrefsUtil.getString("fragment_space_color", "white");
                    if (color.equals("white")) {
                        engine.setSpaceRGB(255, 255, 255);
                    } else if (color.equals("black")) {
                        engine.setSpaceRGB(0, 0, 0);
                    } else if (color.equals("blue")) {
                        engine.setSpaceRGB(7, 122, 251);

                    }
                    engine.setSpaceWidth(spaceWidth);


                    // Tiles are placed without further edits; only the last placement's result is
                    // reported.
                    for (int c = 0; c < filePaths.size(); c++) {
                        engine.setSource((String) filePaths.get(c), 1);
                        collageParam = engine.getCollageFileOfIndex(c % columns, c / columns);
                    }
                    engine.release();

                    if (callback != null) {
                        callback.onSaved(originPath, collageParam == 0);
                    }

                    // clear work files
                    for (int i = 0; i < filePaths.size(); i++) {
                        FileUtils.deletePath((String) filePaths.get(i));
                    }
                    filePaths.clear();

                }
            }
        }).start();

    }

    /**
     * Builds a two-picture collage: one work file fills cell (0,0) and the other is placed by
     * getCollageFileOfCircle at the setPoint position. second makes work file 1 the large picture
     * instead of file 0. filePaths must hold at least two entries, and columns and rows must be
     * non-zero.
     */
    public void saveSelectedFragment(final boolean second) {
        Log.d("GridSaver", "startSaveFragment2");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                BitmapUtils.Size2 imgSize = null;
                int bigImageIndex = 0;
                if (!filePaths.isEmpty()) {
                    if (second) {
                        // The large picture's size sets the collage size.
                        imgSize = BitmapUtils.getImageSize((String) filePaths.get(1));
                        bigImageIndex = 1;
                    } else {
                        imgSize = BitmapUtils.getImageSize((String) filePaths.get(0));
                    }

                }

                if (imgSize == null) {
                    if (callback != null) {
                        callback.onSaved(null, false);
                    }
                } else {
                    EditEngine engine = new EditEngine();
                    engine.ensureHandle();
                    int collageParam = 0;
                    originPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);

                    int printWidth = imgSize.width, printHeight = imgSize.height;
                    if (rotation == 90 || rotation == 270) {
                        printWidth = imgSize.height;
                        printHeight = imgSize.width;
                    }
                    // Example: an oriented 3000x4000 picture on a 2x2 grid gives 1500x2000.
                    engine.setCollageFiles(columns, rows, printWidth / columns, printHeight / rows, originPath);

                    int spaceWidth = 0;
                    String spaceWidthKey = PrefsUtil.getString("fragment_space", "light");
                    if (spaceWidthKey.equals("none")) {
                        spaceWidth = 0;
                    } else if (spaceWidthKey.equals("light")) {
                        spaceWidth = 2;
                    } else if (spaceWidthKey.equals("bold")) {
                        spaceWidth = 5;
                    }

                    String color = PrefsUtil.getString("fragment_space_color", "white");
                    if (color.equals("white")) {
                        engine.setSpaceRGB(255, 255, 255);
                    } else if (color.equals("black")) {
                        engine.setSpaceRGB(0, 0, 0);
                    } else if (color.equals("blue")) {
                        engine.setSpaceRGB(7, 122, 251);

                    }
                    engine.setSpaceWidth(spaceWidth);
                    engine.setSource((String) filePaths.get(bigImageIndex), 1);
                    collageParam = engine.getCollageFileOfIndex(0, 0);

                    // 1 - bigImageIndex picks the other of the first two files; any further files
                    // are not placed but are still deleted.
                    engine.setSource((String) filePaths.get(1 - bigImageIndex), 1);
                    // Overwrites the first placement's result, so only the circle placement
                    // decides success.
                    collageParam = engine.getCollageFileOfCircle(pointX, pointY);

                    engine.release();

                    if (callback != null) {
                        callback.onSaved(originPath, collageParam == 0);
                    }

                    // clear work files
                    for (i = 0; i < filePaths.size(); i++) {
                        FileUtils.deletePath((String) filePaths.get(i));
                    }
                    filePaths.clear();

                }
            }
        }).start();

    }
}
