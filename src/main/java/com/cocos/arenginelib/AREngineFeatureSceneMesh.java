/*
 * Turns the scene meshes of an AR frame into numbered mesh records that a caller polls. While
 * auto-update is on, update acquires the frame's scene mesh, reads its buffers for a fixed number
 * of update calls, and queues mesh refs in added and updated lists. Callers read these lists as
 * flat float records through the get*SceneMesh methods and fetch vertices or indices by ref. They
 * must then call endRequireSceneMesh, because update keeps the acquired mesh until the added list
 * is empty. The current mesh, the scan flag and the frame counter are shared between update and
 * the process methods.
 */
package com.cocos.arenginelib;

import android.util.Log;

import com.cocos.arbase.ARFeatureSceneMesh;
import com.cocos.arbase.Bound;
import com.cocos.arbase.Integer3;
import com.cocos.arbase.Mesh;
import com.cocos.arbase.Vector3;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSceneMesh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AREngineFeatureSceneMesh extends ARFeatureSceneMesh {
    private final static String TAG = AREngineFeatureSceneMesh.class.getSimpleName();

    /**
     * Number of floats in one mesh record; it matches the stride written by getMeshesInfoFromList
     * and the length of FIXED_SCENE_MESH_INFO.
     */
    private final static int MESH_INFOS_SIZE = 8;
    private final static float[] FIXED_SCENE_MESH_INFO = new float[]{0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,1.0f};

    private CocosAREngineLib mLib;
    /**
     * Ref handed to the next stored mesh and returned by requireSceneMesh.
     */
    private int mMeshTag = 0;

    /**
     * Refs queued since the last endRequireSceneMesh; they are read by the getters and cleared
     * together.
     */
    private List<Integer> mAddedMeshes = new ArrayList<>();
    private List<Integer> mRemovedMeshes = new ArrayList<>();
    private List<Integer> mUpdatedMeshes = new ArrayList<>();

    /**
     * Zero-length array returned when nothing is queued for removal, so this getter, unlike the
     * other two, never returns null.
     */
    private float[] mTempRemoved = new float[]{};
    private ARSceneMesh mSceneMesh = null;

    private boolean mAutoUpdate = true;
    private boolean mContinuous = false;
    private boolean mScanning = false;
    /**
     * Number of update calls that read one acquired mesh before it can be released.
     */
    private int mScanFramePeriod = 50;
    private int mScanFrameTag = 0;

    /**
     * Edge length of one grid cell, in the same units as the vertex positions.
     */
    private float mGridSize = 0.04f;

    /**
     * Two-way lookup between a ref and its Mesh; both tables are filled together so either side
     * can be found.
     */
    private Hashtable<Integer, Mesh> mRefMeshTable = new Hashtable<>();
    private Hashtable<Mesh, Integer> mMeshRefTable = new Hashtable<>();
    /**
     * Grid lookups used only by processMeshesOld, which keys a mesh by the cell holding its
     * bound's center.
     */
    private HashMap<Integer3, Mesh> mGridMeshMap = new HashMap<>();
    private HashMap<Integer3, Integer> mGridRefMap = new HashMap<>();
    private HashMap<Integer, Integer3> mRefGridMap = new HashMap<>();
    public AREngineFeatureSceneMesh(CocosAREngineLib lib) {
        mLib = lib;
    }

    @Override
    public void update() {
        // Disabled features do no work and keep whatever mesh they already hold.
        if(!mEnable) return;
        if(mAutoUpdate){
            if(!mScanning){
                // The frame may have no scene mesh yet, so scanning starts only once a non-null
                // mesh is returned and is retried on later calls.
                mSceneMesh = mLib.getFrame().acquireSceneMesh();
                if(null != mSceneMesh){
                    mScanning = true;
                }
            }
            else {
                FloatBuffer vertices = mSceneMesh.getVertices();
                IntBuffer indices = mSceneMesh.getTriangleIndices();

                // Buffers are read only during the first mScanFramePeriod calls; after that the
                // counter still advances while the release waits.
                if(null != vertices && null != indices && mScanFrameTag < mScanFramePeriod){
                    processMeshesSimple(vertices, indices);
                }

                mScanFrameTag++;
                // The mesh is read for mScanFramePeriod update calls, then released for a rescan
                // once no added mesh is still waiting to be read, so a pending addition is never
                // dropped before endRequireSceneMesh clears it.
                if(mScanFrameTag >= mScanFramePeriod && mAddedMeshes.size()==0){
                    if(null != mSceneMesh) {
                        mSceneMesh.release();
                    }
                    mSceneMesh = null;
                    mScanFrameTag = 0;
                    mScanning = false;
                }
            }
        }
    }

    private void processMeshesOld(FloatBuffer vertices, IntBuffer indices){
        // Both limits must be exceeded here, unlike the newer process methods, which accept either
        // one.
        if(vertices.limit()>30 && indices.limit() > 10){
            Bound bound = Bound.getBoundFrom(vertices);

            // The cell, not the exact bound, identifies the mesh, so two scans centered in one
            // cell count as the same mesh.
            Integer3 grid = getPointInGridIndices(bound.getCenter());
            if(mGridMeshMap.containsKey(grid)){
                Mesh mesh = mGridMeshMap.get(grid);
                // A changed bound in a known cell reports that cell's existing ref as updated
                // instead of taking a new ref.
                if(null != mesh && !mesh.getBound().compareTo(bound)){
                    FloatBuffer normals = mSceneMesh.getVertexNormals();
                    Mesh newMesh = new Mesh(vertices, indices, normals, bound);

                    mGridMeshMap.put(grid, mesh);
                    int ref = mGridRefMap.get(grid);
                    mUpdatedMeshes.add(ref);
                    resetScanning();
                }
            }
            else{
                // An unseen cell gets a fresh ref that is stored in both grid maps, so the cell
                // and the ref can each find the other.
                FloatBuffer normals = mSceneMesh.getVertexNormals();
                Mesh newMesh = new Mesh(vertices, indices, normals, bound);

                mGridMeshMap.put(grid, newMesh);
                mGridRefMap.put(grid, mMeshTag);
                mRefGridMap.put(mMeshTag, grid);
                mAddedMeshes.add(mMeshTag++);
                resetScanning();
            }
        }
    }

    /**
     * Stores the current buffers as one Mesh under the current ref, without a bound.
     */
    private void processMeshesSimple(FloatBuffer vertices, IntBuffer indices){
        // Either limit is enough to accept the buffers: for example, 40 vertex floats with 6
        // indices still passes.
        if(vertices.limit()>=30 || indices.limit()>=10){
            FloatBuffer normals = mSceneMesh.getVertexNormals();
            Mesh newMesh = new Mesh(vertices, indices, normals, null);

            // While an addition is still pending, later frames store no new mesh and report the
            // same ref as updated.
            if(mAddedMeshes.size()==0){
                mRefMeshTable.put(mMeshTag, newMesh);
                mMeshRefTable.put(newMesh, mMeshTag);
                mAddedMeshes.add(mMeshTag);
            }
            else{
                mUpdatedMeshes.add(mMeshTag);
            }
        }
    }

    /**
     * Builds a bounded, gridded mesh, scans every stored mesh for bound overlap and stores the new
     * mesh under a fresh ref.
     */
    private void processMeshes(FloatBuffer vertices, IntBuffer indices){
        if(vertices.limit() >= 30 || indices.limit() >= 10){
            long time0 = System.currentTimeMillis();
            Bound newBound = Bound.getBoundFrom(vertices);
            FloatBuffer normals = mSceneMesh.getVertexNormals();
            Mesh newMesh = new Mesh(vertices, indices, normals, newBound);

            long time1 = System.currentTimeMillis();
            Log.d(TAG, "new Mesh::"+(time1-time0)+"ms");
            time0 = time1;

            // The grid step is measured and logged next to the other steps.
            newMesh.updateGrids(mGridSize);
            time1 = System.currentTimeMillis();
            Log.d(TAG, "updateGrids::"+(time1-time0)+"ms");
            time0 = time1;

            Vector3 newMinPos = newBound.getMin();
            Vector3 newMaxPos = newBound.getMax();

            // Stored meshes whose corners pass either compareTo test are skipped; the remaining
            // ones are collected, but only their count is used, in the log.
            Collection<Mesh> allMeshes = mRefMeshTable.values();
            Iterator<Mesh> ite = allMeshes.iterator();
            HashSet<Mesh> overlappedMeshes = new HashSet<>();
            while(ite.hasNext()) {
                Mesh mesh = ite.next();
                Bound bound = mesh.getBound();
                Vector3 minPos = bound.getMin();
                Vector3 maxPos = bound.getMax();

                if(newMinPos.compareTo(maxPos) || minPos.compareTo(newMaxPos)){
                    continue;
                }
                overlappedMeshes.add(mesh);
            }
            time1 = System.currentTimeMillis();
            Log.d(TAG, "overlappedMeshes::"+(time1-time0)+"ms");
            time0 = time1;
            Log.d(TAG, "overlappedMesh count::"+overlappedMeshes.size());

            // The new mesh is stored whatever the overlap result, and the ref counter advances
            // past it.
            mRefMeshTable.put(mMeshTag, newMesh);
            mMeshRefTable.put(newMesh, mMeshTag);
            mAddedMeshes.add(mMeshTag++);
            // Releasing here makes the next update acquire a fresh scene mesh.
            resetScanning();
        }
    }

    /**
     * Writes the camera pose and the mesh as JSON to a timestamped file in the app's SceneMesh
     * external files folder.
     */
    public void recordMeshData(Mesh mesh){
        String path = mLib.getActivity().getExternalFilesDir("SceneMesh").getAbsolutePath();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sd =  new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS", Locale.CHINA);
        String filename = sd.format(date)+".json";


        ARPose cam = mLib.getCameraOrientedPose();
        float[] vert = mesh.getVertices();
        int[] tri = mesh.getTriangleIndices();
        // Pose order is translation x, y, z followed by quaternion x, y, z, w.
        String content = "{\"cam\":[" + cam.tx() + "," + cam.ty() + "," + cam.tz() + "," + cam.qx() + "," + cam.qy()  + "," + cam.qz() + "," + cam.qw()  + "]," +
                "\"vert\":" + Arrays.toString(vert) +
                ",\"tri\":" + Arrays.toString(tri) + "}";

        addTxtFile(path, filename,  content);
    }

    /**
     * Writes txt as one file, creating the folder first; I/O errors are printed, not thrown.
     */
    public void addTxtFile(String path, String filename, String txt){
        try{
            File fss=new File(path);
            if(!fss.exists()){
                try{
                    //按照指定的路径创建文件夹
                    fss.mkdirs();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The file is overwritten if it already exists; the bytes use the platform default
            // charset.
            File fs=new File(path+"/"+filename);
            try (FileOutputStream outputStream =new FileOutputStream(fs)) {
                outputStream.write(txt.getBytes());
                outputStream.flush();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns one record per queued added ref, or null when none is queued.
     */
    @Override
    public float[] getAddedSceneMesh() {
        if (mAddedMeshes.size()>0) {
            return getMeshesInfoFromList(mAddedMeshes);
        }
        return null;
    }

    public float[] getUpdatedSceneMesh() {
        if(!mEnable) return null;
        // In continuous mode, a held mesh short-circuits the list and always yields the single
        // fixed record.
        if(mContinuous && mSceneMesh != null){            // 持续生成，就不用ref
            return FIXED_SCENE_MESH_INFO;
        }
        if (mUpdatedMeshes.size()>0) {
            return getMeshesInfoFromList(mUpdatedMeshes);
        }
        return null;
    }

    public float[] getRemovedSceneMesh() {
        if (mRemovedMeshes.size()>0) {
            return getMeshesInfoFromList(mRemovedMeshes);
        }
        return mTempRemoved;
    }

    /**
     * In manual mode, the caller acquires the mesh itself here, since update does nothing while
     * auto-update is off.
     */
    public int[] requireSceneMesh(){
        if (!mAutoUpdate){
            mSceneMesh = mLib.getFrame().acquireSceneMesh();
        }

        // Returns a one-element array holding the current ref.
        return new int[]{mMeshTag};
    }

    /**
     * meshRef must be a ref stored by a process method; Hashtable.get returns null for any other
     * ref.
     */
    public float[] getSceneMeshVertices(int meshRef){
        return mRefMeshTable.get(meshRef).getVertices();
    }

    public int[] getSceneMeshTriangleIndices(int meshRef){
        return mRefMeshTable.get(meshRef).getTriangleIndices();
    }

    /**
     * Clears all three queues together, which also lets update release its mesh on the next call.
     */
    public void endRequireSceneMesh(){
        mAddedMeshes.clear();
        mUpdatedMeshes.clear();
        mRemovedMeshes.clear();
    }

    /**
     * Must only be called while a mesh is held.
     */
    private void resetScanning(){
        mSceneMesh.release();
        mSceneMesh = null;
        mScanning = false;
    }

    /**
     * Lays out eight floats per ref: the ref, then 0,0,0,0,1,0,0. For refs [3,5] the result has 16
     * floats, with 3 at index 0 and 5 at index 8.
     */
    private float[] getMeshesInfoFromList(List<Integer> meshes){
        float[] meshesInfo = new float[MESH_INFOS_SIZE*meshes.size()];

        int offset = 0;
        for(int index : meshes){
            meshesInfo[offset++] = index;
            meshesInfo[offset++] = 0;
            meshesInfo[offset++] = 0;
            meshesInfo[offset++] = 0;
            meshesInfo[offset++] = 0;
            meshesInfo[offset++] = 1;
            meshesInfo[offset++] = 0;

            meshesInfo[offset++] = 0;
        }
        return meshesInfo;
    }

    /**
     * Rounds each axis to the nearest cell. With a 0.04 cell, x = 0.05 gives 1.25, which rounds to
     * 1, and x = -0.07 gives -1.75, which rounds to -2.
     */
    public Integer3 getPointInGridIndices(Vector3 center){
        float x = center.getX();
        float y = center.getY();
        float z = center.getZ();

        int xi = Math.round(x / mGridSize);
        int yi = Math.round(y / mGridSize);
        int zi = Math.round(z / mGridSize);
        return new Integer3(xi, yi, zi);
    }
}
