/*
 * Turns the AR engine's per-frame face trackables into flat float arrays of added, updated and
 * removed faces, plus per-face blend-shape weights. update must run once per frame before the
 * getters. It sorts the frame's updated faces into three ref lists and keeps mfacesMap as the
 * faces currently reported as tracked. It also builds the removed faces' records before their refs
 * are dropped. Each face record is a ref followed by its pose, with the position mirrored
 * left-to-right about the camera, and the mesh getters return null.
 */
package com.cocos.arenginelib;

import com.cocos.arbase.ARFeatureFaceTrackingGeneric;
import com.cocos.arbase.Vector3;
import com.huawei.hiar.ARFace;
import com.huawei.hiar.ARFaceBlendShapes;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARTrackable;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AREngineFeatureFaceTracking extends ARFeatureFaceTrackingGeneric<CocosAREngineLib> {
    /**
     * Position in this table is the numeric id that getBlendShapesOf emits for a blend shape, so
     * inserting or reordering entries changes the ids consumers see. Names the engine reports that
     * are absent here are dropped. For example, Animoji_Jaw_Open sits at index 17.
     */
    protected static final String[] BLEND_SHAPE_TYPE = {
            // left eye expressions
            "Animoji_Eye_Blink_Left",
            "Animoji_Eye_Look_Down_Left",
            "Animoji_Eye_Look_In_Left",
            "Animoji_Eye_Look_Out_Left",
            "Animoji_Eye_Look_Up_Left",
            "Animoji_Eye_Squint_Left",
            "Animoji_Eye_Wide_Left",

            // right eye expressions
            "Animoji_Eye_Blink_Right",
            "Animoji_Eye_Look_Down_Right",
            "Animoji_Eye_Look_In_Right",
            "Animoji_Eye_Look_Out_Right",
            "Animoji_Eye_Look_Up_Right",
            "Animoji_Eye_Squint_Right",
            "Animoji_Eye_Wide_Right",

            // jaw expression
            "Animoji_Jaw_Forward",
            "Animoji_Jaw_Left",
            "Animoji_Jaw_Right",
            "Animoji_Jaw_Open",

            // mouth expression
            "Animoji_Mouth_Funnel",
            "Animoji_Mouth_Pucker",
            "Animoji_Mouth_Left",
            "Animoji_Mouth_Right",
            "Animoji_Mouth_Smile_Left",
            "Animoji_Mouth_Smile_Right",
            "Animoji_Mouth_Frown_Left",
            "Animoji_Mouth_Frown_Right",
            "Animoji_Mouth_Dimple_Left",
            "Animoji_Mouth_Dimple_Right",
            "Animoji_Mouth_Stretch_Left",
            "Animoji_Mouth_Stretch_Right",
            "Animoji_Mouth_Roll_Lower",
            "Animoji_Mouth_Roll_Upper",
            "Animoji_Mouth_Shrug_Lower",
            "Animoji_Mouth_Shrug_Upper",
            "Animoji_Mouth_Upper_Up",
            "Animoji_Mouth_Lower_Down",
            "Animoji_Mouth_Lower_Out",

            // brow expressions
            "Animoji_Brow_Down_Left",
            "Animoji_Brow_Down_Right",
            "Animoji_Brow_Inner_Up",
            "Animoji_Brow_Outer_Up_Left",
            "Animoji_Brow_Outer_Up_Right",

            // cheek expressions
            "Animoji_Cheek_Puff",
            "Animoji_Cheek_Squint_Left",
            "Animoji_Cheek_Squint_Right",

            //nose expression
            "Animoji_Frown_Nose_Mouth_Up",

            // tongue expressions
            "Animoji_Tongue_In",
            "Animoji_Tongue_Out_Slight",
            "Animoji_Tongue_Left",
            "Animoji_Tongue_Right",
            "Animoji_Tongue_Up",
            "Animoji_Tongue_Down",
            "Animoji_Tongue_Left_Up",
            "Animoji_Tongue_Left_Down",
            "Animoji_Tongue_Right_Up",
            "Animoji_Tongue_Right_Down",

            //left eye move
            "Animoji_Left_Eyeball_Left",
            "Animoji_Left_Eyeball_Right",
            "Animoji_Left_Eyeball_Up",
            "Animoji_Left_Eyeball_Down",

            //right eye move
            "Animoji_Right_Eyeball_Left",
            "Animoji_Right_Eyeball_Right",
            "Animoji_Right_Eyeball_Up",
            "Animoji_Right_Eyeball_Down",
    };
    /**
     * Floats per face record: one for the ref, then seven pose floats, matching the stride used in
     * getFacesInfoFromList.
     */
    private static final int FACE_INFOS_SIZE = 8;
    /**
     * Refs classified by the latest update and cleared at its start; the info getters here read
     * these lists without clearing them, so repeated calls return the same data.
     */
    private List<Integer> mAddedFaces = new ArrayList<>();
    private List<Integer> mUpdatedFaces = new ArrayList<>();
    private List<Integer> mRemovedFaces = new ArrayList<>();
    /**
     * Maps each ref to its face for every face reported added and not yet removed; update searches
     * it by value and getBlendShapesOf by ref.
     */
    private HashMap<Integer, ARFace> mfacesMap = new HashMap<>();
    /**
     * Removed-face records built inside update, because those refs are recycled before update
     * returns; null until the first update.
     */
    private float[] mRemovedFacesInfo = null;
    /**
     * Set to true here and never changed in this class, so every face record is mirrored.
     */
    private boolean isMirror = true;

    public AREngineFeatureFaceTracking(CocosAREngineLib lib) {
        super(lib);
    }

    @Override
    public void update() {
        mAddedFaces.clear();
        mUpdatedFaces.clear();
        mRemovedFaces.clear();

        mRemovedFacesInfo = null;

        // A face absent from this frame's collection lands in none of the three lists.
        Collection<ARFace> faces = mLib.getFrame().getUpdatedTrackables(ARFace.class);

        for (ARFace face : faces) {
            if (face.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
                // A face already in the map is an update and reuses its ref; containsValue scans
                // every entry.
                if (mfacesMap.containsValue(face)) {
                    int ref = mLib.getTrackableRef(face);
                    mUpdatedFaces.add(ref);
                } else {
                    // First sighting while tracking: a new ref is registered and the face joins
                    // the map. A face removed earlier also comes back through here, with a fresh
                    // ref.
                    int ref = mLib.addTrackableRef(face);
                    mfacesMap.put(ref, face);
                    mAddedFaces.add(ref);
                }
            } else {
                // A face that stops tracking is reported removed only if it was reported added
                // before; an untracked face never seen before is ignored.
                if (mfacesMap.containsValue(face)) {
                    int ref = mLib.getTrackableRef(face);
                    mRemovedFaces.add(ref);
                }
            }
        }

        // Built before the loop below because getFacesInfoFromList resolves each ref through
        // mLib.getTrackable, and the loop hands the refs back with recycleTrackableRef.
        mRemovedFacesInfo = getFacesInfoFromList(mRemovedFaces);

        for (int ref : mRemovedFaces) {
            mfacesMap.remove(ref);
            mLib.recycleTrackableRef(ref);
        }
    }

    @Override
    public float[] getAddedFacesInfo() {
        // Built fresh from the ref list on each call; the list stays intact until the next update.
        return getFacesInfoFromList(mAddedFaces);
    }

    @Override
    public float[] getUpdatedFacesInfo() {
        return getFacesInfoFromList(mUpdatedFaces);
    }

    @Override
    public float[] getRemovedFacesInfo() {
        // Returns the array cached in update rather than rebuilding it, since these refs have
        // already been recycled.
        return mRemovedFacesInfo;
    }

    /**
     * This feature exposes no mesh data, so each of the four mesh getters returns null for any
     * ref.
     */
    @Override
    public float[] getMeshTexCoordsOf(int faceRef) {
        return null;
    }

    @Override
    public float[] getMeshIndicesOf(int faceRef) {
        return null;
    }

    @Override
    public float[] getMeshVerticesOf(int faceRef) {
        return null;
    }

    @Override
    public float[] getMeshNormalsOf(int faceRef) {
        return null;
    }

    @Override
    public float[] getBlendShapesOf(int faceRef) {
        // An unknown or removed ref yields null rather than an empty array.
        ARFace face = mfacesMap.get(faceRef);
        if (face == null)
            return null;
        ARFaceBlendShapes faceBlendShapes = face.getFaceBlendShapes();
        String[] bsTypes = faceBlendShapes.getBlendShapeType();
        FloatBuffer bsDatas = faceBlendShapes.getBlendShapeData();
        ArrayList<Float> blendShapesInfo = new ArrayList<>();
        // Emits (table index, weight) pairs; bsTypes and bsDatas are index-aligned, so
        // bsDatas.get(i) is the weight of bsTypes[i]. For example, a reported Animoji_Jaw_Open of
        // 0.6 appends 17.0 then 0.6, and a name missing from BLEND_SHAPE_TYPE is skipped.
        for (int i = 0; i < bsTypes.length; ++i) {
            String type = bsTypes[i];
            int typeIndex = Arrays.asList(BLEND_SHAPE_TYPE).indexOf(type);
            if (typeIndex < 0)
                continue;
            blendShapesInfo.add((float) typeIndex);
            blendShapesInfo.add(bsDatas.get(i));
        }

        // Unboxes the pairs into a primitive array of two floats per recognised shape.
        float[] arr = new float[blendShapesInfo.size()];
        int index = 0;
        for (Float value : blendShapesInfo) {
            arr[index++] = value;
        }

        return arr;
    }


    /**
     * Fills FACE_INFOS_SIZE floats per ref in list order; an empty list yields an empty array, not
     * null.
     */
    private float[] getFacesInfoFromList(List<Integer> faces) {
        float[] infos = new float[FACE_INFOS_SIZE * faces.size()];
        int offset = 0;
        for (Integer index : faces) {
            ARFace face = (ARFace) mLib.getTrackable(index);
            ARPose pose = face.getPose();
            // The ref goes first; offset then points at the pose, which the mirror step edits in
            // place.
            infos[offset++] = index;
            CocosAREngineLib.copyPoseToArray(pose, infos, offset);

            if (isMirror) {
                // mirror
                float[] cameraPose = mLib.getCameraPose();
                ARPose cameraOriPose = mLib.getCameraOrientedPose();
                float[] cameraRight = new float[3];
                // Axis 0 of the oriented camera pose, scaled by 1, gives the camera's right
                // direction in world coordinates.
                cameraOriPose.getTransformedAxis(0, 1.0f, cameraRight, 0);

                Vector3 posCam = new Vector3(cameraPose[0], cameraPose[1], cameraPose[2]);
                Vector3 posFace = new Vector3(infos[offset], infos[offset + 1], infos[offset + 2]);

                Vector3 vtCam2Face = posFace.subtract(posCam);

                Vector3 vtCamR = new Vector3(cameraRight[0], cameraRight[1], cameraRight[2]);
                Vector3 vtProj = vtCam2Face.project(vtCamR);
                Vector3 posMirror = posFace.subtract(vtProj.multiply(2));

                infos[offset] = posMirror.getX();
                infos[offset + 1] = posMirror.getY();
                infos[offset + 2] = posMirror.getZ();

                // These two pose values are negated together with the position flip, so the
                // orientation is mirrored to match.
                infos[offset + 4] = -infos[offset + 4];
                infos[offset + 5] = -infos[offset + 5];
            }

            // Skips the seven pose floats; the ref slot was already passed by offset++.
            offset += FACE_INFOS_SIZE - 1;
        }

        return infos;
    }

    private int mapBlendShapeType() {
        return 0;
    }
}
