package com.cocos.game.floating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spine 渲染配置
 *
 * <p>包含 skeleton JSON 名称、皮肤配置、动画配置、scale 等渲染参数。
 */
public class SpineRenderConfig {
    /** 骨骼 atlas 文件名（默认值） */
    public String skeletonAtlasName = "Char_body.atlas.txt";

    /** 骨骼 JSON 文件名 */
    public String skeletonJsonName = "Char_body.json";

    /** 默认皮肤名 */
    public String skinName = "body/Body_1_front";

    /** 默认待机动画名 */
    public String defaultAnimation = FloatAnimationConstants.IDLE_STAND;

    /** 骨骼缩放比例 */
    public float scale = 0.25f;

    /** 文件夹 → 皮肤列表映射 */
    private Map<String, List<String>> folderSkinMap = new HashMap<>();

    /** 是否使用默认目录 */
    public boolean useDefaultFolder = false;

    /** 默认 Character 目录名 */
    public static final String DEFAULT_FOLDER = "default";

    /** 普通 Character 目录中的 atlas 文件名 */
    public static final String ATLAS_SUFFIX = "/Char_sk.atlas.txt";

    /** 普通 Character 目录中的 json 文件名 */
    public static final String JSON_SUFFIX = "/Char_sk.json";

    /** nielian Character 目录名 */
    public static final String NIELIAN_FOLDER = "nielian";

    /**
     * 已知的特殊 Character 文件夹及对应的文件名映射。
     * <p>当遍历这些文件夹时，使用固定的文件名加载，而非默认的 {@link #ATLAS_SUFFIX} / {@link #JSON_SUFFIX}。
     * <p>格式：文件夹名 → {atlas 相对路径, json 相对路径}
     */
    private static final Map<String, String[]> SPECIAL_FOLDER_FILES = new HashMap<>();

    static {
        SPECIAL_FOLDER_FILES.put(NIELIAN_FOLDER, new String[]{
                "/Char_nielian.atlas.txt",
                "/Char_nielian.json"
        });
    }

    /**
     * 获取某个 Character 文件夹对应的 atlas 文件相对路径。
     * 特殊文件夹（如 nielian）使用固定的文件名，其他文件夹使用默认的 Char_sk.*。
     *
     * @param folder Character 文件夹名
     * @return atlas 文件相对路径（如 "nielian/Char_nielian.atlas.txt"）
     */
    public static String getAtlasPath(String folder) {
        if (SPECIAL_FOLDER_FILES.containsKey(folder)) {
            return folder + SPECIAL_FOLDER_FILES.get(folder)[0];
        }
        return folder + ATLAS_SUFFIX;
    }

    /**
     * 获取某个 Character 文件夹对应的 json 文件相对路径。
     * 特殊文件夹（如 nielian）使用固定的文件名，其他文件夹使用默认的 Char_sk.*。
     *
     * @param folder Character 文件夹名
     * @return json 文件相对路径（如 "nielian/Char_nielian.json"）
     */
    public static String getJsonPath(String folder) {
        if (SPECIAL_FOLDER_FILES.containsKey(folder)) {
            return folder + SPECIAL_FOLDER_FILES.get(folder)[1];
        }
        return folder + JSON_SUFFIX;
    }

    /**
     * 添加文件夹→皮肤映射（同一皮肤不重复添加）
     *
     * @param folder Character 文件夹名
     * @param skin   皮肤名
     */
    public void addFolderSkin(String folder, String skin) {
        List<String> skins = folderSkinMap.computeIfAbsent(folder, k -> new ArrayList<>());
        if (!skins.contains(skin)) {
            skins.add(skin);
        }
    }

    /** 清空皮肤配置 */
    public void clearSkinConfig() {
        folderSkinMap.clear();
        useDefaultFolder = false;
    }

    /** 获取所有文件夹 key 集合 */
    public Set<String> getFolders() {
        return folderSkinMap.keySet();
    }

    /**
     * 获取某文件夹的皮肤列表
     *
     * @param folder 文件夹名
     * @return 皮肤列表，无则返回空列表
     */
    public List<String> getSkins(String folder) {
        return folderSkinMap.getOrDefault(folder, new ArrayList<>());
    }

    /** 是否有皮肤配置（useDefaultFolder 或 多目录） */
    public boolean hasSkinConfig() {
        return useDefaultFolder || !folderSkinMap.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SpineRenderConfig{");
        sb.append("mainSkeleton=").append(skeletonJsonName);
        sb.append(", mainSkin=").append(skinName);
        sb.append(", defaultAnim=").append(defaultAnimation);
        sb.append(", scale=").append(scale);
        sb.append(", useDefaultFolder=").append(useDefaultFolder);
        sb.append(", folderSkins={");
        for (Map.Entry<String, List<String>> entry : folderSkinMap.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
        }
        sb.append("}}");
        return sb.toString();
    }
}
