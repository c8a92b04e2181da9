/*
 * Creates Spine attachments while tolerating atlases that lack some regions. Region and mesh
 * attachments look up a texture region in the atlas given to the constructor, keyed by the
 * attachment's path rather than its name. When that lookup finds nothing, they log a warning and
 * return null instead of throwing. Bounding box, clipping, point and path attachments need no
 * texture and are built from the name alone, so they are never skipped.
 */
package com.cocos.game.floating;

import com.esotericsoftware.spine.Skin;

import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.ClippingAttachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.PathAttachment;
import com.esotericsoftware.spine.attachments.PointAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import android.util.Log;

/**
 * 容错 Spine AttachmentLoader
 * <p>
 * atlas 中缺失纹理区域的附件会被跳过（返回 null）并记录警告，而不是中断骨骼加载。
 */
public class FaultTolerantAtlasAttachmentLoader implements AttachmentLoader {
    private static final String TAG = "FloatUtil";
    /**
     * Shared by both region lookups; a region missing from it is only logged and is never reported
     * to the caller as an error.
     */
    private final TextureAtlas atlas;

    public FaultTolerantAtlasAttachmentLoader(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    @Override
    public RegionAttachment newRegionAttachment(Skin skin, String name, String path) {
        TextureAtlas.AtlasRegion region = atlas.findRegion(path);
        if (region == null) {
            // 容错：跳过缺失的纹理区域，不影响骨骼加载
            Log.w(TAG, "⚠️ 跳过缺失的纹理区域: " + path + " (skin: " + skin.getName() + ")");
            return null;
        }
        RegionAttachment attachment = new RegionAttachment(name);
        // The attachment keeps the name while its texture came from path, so attachments with
        // different names can share one atlas region.
        attachment.setRegion(region);
        return attachment;
    }

    @Override
    public MeshAttachment newMeshAttachment(Skin skin, String name, String path) {
        TextureAtlas.AtlasRegion region = atlas.findRegion(path);
        if (region == null) {
            // 同样容错处理网格附件
            Log.w(TAG, "⚠️ 跳过缺失的网格纹理区域: " + path + " (skin: " + skin.getName() + ")");
            return null;
        }
        MeshAttachment attachment = new MeshAttachment(name);
        attachment.setRegion(region);
        return attachment;
    }

    @Override
    public BoundingBoxAttachment newBoundingBoxAttachment(Skin skin, String name) {
        return new BoundingBoxAttachment(name);
    }

    @Override
    public ClippingAttachment newClippingAttachment(Skin skin, String name) {
        return new ClippingAttachment(name);
    }

    @Override
    public PointAttachment newPointAttachment(Skin skin, String name) {
        return new PointAttachment(name);
    }

    @Override
    public PathAttachment newPathAttachment(Skin skin, String name) {
        return new PathAttachment(name);
    }
}
