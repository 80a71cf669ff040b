/*
 * Starts background loading of cover images and sets each document's cover image path. loadCovers
 * hands a copy of the given list to a new CoverTask, along with the responder, the context and
 * Const.tempPath, and starts it. The static initPath writes bitmapPath on each DocumentState in
 * place. It builds the file name from the document's row id and the "-Portrait@2x" postfix, and
 * picks between an absolute and a relative prefix using the same Const.tempPath flag.
 */
package garant.ru.manager;

import android.content.Context;
import android.util.DisplayMetrics;

import garant.ru.interfaces.ICoverResponder;
import garant.ru.object.DocumentState;
import garant.ru.tasks.CoverTask;
import garant.ru.utils.Const;
import garant.ru.utils.Params;

import java.util.ArrayList;

public class CoversManager {

	/**
	 * Holds the task started by the latest loadCovers call. Each call replaces it with a new task,
	 * and it stays null until the first call.
	 */
	public CoverTask task = null;

	private ICoverResponder responder = null;
	private Context context = null;

	public CoversManager(ICoverResponder responder, Context context) {
		this.responder = responder;
		this.context = context;
	}

	/**
	 * Асинхронная загрузка обложек
	 * 
	 * @param list
	 */
	public void loadCovers(ArrayList<DocumentState> list) {

		// The task gets its own shallow copy, so later adds or removes on the caller's list do not
		// change what the task iterates over.
		ArrayList<DocumentState> copyList = new ArrayList<DocumentState>();
		copyList.addAll(list);
		task = new CoverTask(responder, context, Const.tempPath);
		task.execute(copyList);

	}

	/**
	 * Absolute prefix on external storage, used when Const.tempPath is true. COVERS_PATH below is
	 * the relative prefix used otherwise.
	 */
	private static final String COVERS_TEMP_PATH = "/mnt/sdcard/garant.ru/Covers/cover_";
	private static final String COVERS_PATH = "Covers/cover_";

	/**
	 * Инициализация пути для обложек
	 * 
	 * @param list
	 */
	public static void initPath(ArrayList<DocumentState> list) {
        String postfix = "-";
        String ext = ".png";

        // Picks an orientation and size suffix from the screen density, then from the width, and
        // for some densities from the height. Densities not listed leave the postfix as "-".
        switch (Params.screenDensityDPI) {
            case DisplayMetrics.DENSITY_LOW:
                if(Params.screenIsPortrait) {
                    if(Params.screenW <= 240)
                        if(Params.screenH <= 320)
                            postfix += "Portrait";
                        else
                            postfix += "Portrait~ipad";
                    else if(Params.screenW > 240 && Params.screenW <= 480)
                        postfix += "Portrait@2x";
                    else if (Params.screenW > 480)
                        postfix += "Portrait@2x~ipad";
                }
                else {
                    if(Params.screenW <= 320)
                        postfix += "Landscape";
                    else if(Params.screenW > 320 && Params.screenW < 432)
                        postfix += "Landscape~ipad";
                    else if (Params.screenW > 432 && Params.screenW <= 854)
                        postfix += "Landscape@2x";
                    else if (Params.screenW > 854)
                        postfix += "Landscape@2x~ipad";
                }
                break;
            case DisplayMetrics.DENSITY_DEFAULT:
                if(Params.screenIsPortrait) {
                    if(Params.screenW <= 320)
                        postfix += "Portrait";
                    else if(Params.screenW > 320 && Params.screenW <= 600)
                        postfix += "Portrait@2x";
                    else if (Params.screenW > 600)
                        postfix += "Portrait@2x~ipad";
                }
                else {
                    if(Params.screenW <= 480)
                        postfix += "Landscape~ipad";
                    else if (Params.screenW > 480 && Params.screenW <= 854)
                        postfix += "Landscape@2x";
                    else if (Params.screenW > 854)
                        postfix += "Landscape@2x~ipad";
                }
                break;
            case DisplayMetrics.DENSITY_HIGH:
                if(Params.screenIsPortrait) {
                    if(Params.screenW <= 600)
                        if(Params.screenH <= 640)
                            postfix += "Portrait";
                        else
                            postfix += "Portrait@2x";
                    else if (Params.screenW > 600)
                        postfix += "Portrait@2x~ipad";
                }
                else {
                    if(Params.screenW <= 640)
                        postfix += "Landscape";
                    else if (Params.screenW > 640 && Params.screenW <= 1024)
                        postfix += "Landscape@2x";
                    else if (Params.screenW > 1024)
                        postfix += "Landscape@2x~ipad";
                }
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                if(Params.screenIsPortrait) {
                    if(Params.screenH <= 640)
                        postfix += "Portrait~ipad";
                    else if (Params.screenW > 640)
                        postfix += "Portrait@2x~ipad";
                }
                else {
                    if(Params.screenW <= 960)
                        postfix += "Landscape~ipad";
                    else if (Params.screenW > 960)
                        postfix += "Landscape@2x~ipad";
                }
                break;
            default:
                break;
        }
        // the same cover size is used for every screen
        postfix = "-Portrait@2x";

        for (DocumentState ds : list) {
            if (Const.tempPath) {
                ds.bitmapPath = COVERS_TEMP_PATH + String.valueOf((ds.rowID >> 32) - 100000) + postfix + ext;

            } else {
                ds.bitmapPath = COVERS_PATH + String.valueOf((ds.rowID >> 32) - 100000) + postfix + ext;
            }

        }
	}

}
