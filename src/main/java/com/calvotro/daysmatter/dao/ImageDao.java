/*
 * Keeps background-image rows looked up by eventId, and when a row is deleted by id the image file
 * on storage goes with it. All access goes through the shared helper's runtime DAO.
 */
package com.calvotro.daysmatter.dao;

import android.content.Context;

import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class ImageDao {
    private DataBaseHelper dataBaseHelper;
    private RuntimeExceptionDao<BackgroundImageModel, Integer> imageRuntimeDao;

    public ImageDao(Context context) {
        dataBaseHelper = DataBaseHelper.getHelper(context);
        imageRuntimeDao = dataBaseHelper.getImageRuntimeDao();
    }

    public void createOrUpdate(BackgroundImageModel backgroundImageModel) {
        imageRuntimeDao.createOrUpdate(backgroundImageModel);
    }

    public int deleteById(int id) throws SQLException {
        // The file goes before the row so its path can still be read, and searchById runs a second
        // query to get that path. A missing file is skipped and the result of delete is not
        // checked; the row is deleted either way.
        if (searchById(id)!=null){//删除本地图片
            File imageFile = new File(searchById(id).getPath());
            if(imageFile.exists())
                imageFile.delete();
        }
        DeleteBuilder<BackgroundImageModel, Integer> deleteBuilder = imageRuntimeDao.deleteBuilder();
        deleteBuilder.where().eq("eventId", id);
        // Returns the count of deleted rows, 0 when no row had that eventId.
        return deleteBuilder.delete();//返回删除的行数
    }

    public void deleteAll() {
        imageRuntimeDao.delete(queryAll());
    }

    public List<BackgroundImageModel> queryAll() {
        return imageRuntimeDao.queryForAll();
    }

    public BackgroundImageModel searchById(int id) throws SQLException {
        List<BackgroundImageModel> backgroundImageModels = imageRuntimeDao.queryBuilder().where().eq("eventId", id).query();
        // Returns the first row for the event, or null.
        return backgroundImageModels.size() > 0 ? backgroundImageModels.get(0) : null;
    }

    /**
     * Checks the model's ORMLite id field, whereas searchById and deleteById filter on the eventId
     * column.
     */
    public boolean idExists(int id){
        return imageRuntimeDao.idExists(id);
    }
}
