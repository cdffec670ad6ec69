package unnamed;

// 碰撞盒
public final class Hitbox {
    
    public int baseX;  // 基准X (本地坐标)
    public int baseY;  // 基准Y (本地坐标)
    
    // 碰撞盒属性 (位置)
    public int posX;  // X坐标
    public int posY;  // Y坐标
    
    // 碰撞盒属性 (尺寸)
    public int width;   // 宽度
    public int height;  // 高度
    
    // 边界限制
    public int boundsX;       // 边界X
    public int boundsY;       // 边界Y
    public int boundsWidth;   // 边界宽度
    public int boundsHeight;  // 边界高度
    
    // 渲染精灵
    public Sprite sprite;
    
    // 临时碰撞矩形 (内部使用)
    public int left;   // 矩形左边
    public int right;  // 矩形右边
    public int top;    // 矩形顶部
    public int bottom; // 矩形底部
    
    // 世界转本地X
    public final int localX(int worldX) {
        // This converts to local space relative to the box. For example, posX 100 and baseX 20 map
        // world X 130 to local 50.
        return worldX - posX + baseX;
    }
    
    // 世界转本地Y
    public final int localY(int worldY) {
        return worldY - posY + baseY;
    }
    
    // 设置尺寸
    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }
    
    // 设置位置
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        // Calling moveBy(0, 0) clamps the new position into bounds without moving it.
        moveBy(0, 0);
    }
    
    // 设置基准坐标
    public final void setBase(int x, int y) {
        baseX = x;
        baseY = y;
    }
    
    // 设置边界
    public final void setBounds(int x, int y, int w, int h) {
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;
    }
    
    // 设置碰撞矩形
    private void setRect(int l, int t, int w, int h) {
        left = l;
        right = l + w;
        top = t;
        bottom = t + h;
    }
    
    // 检查矩形相交
    public final boolean overlapsAt(int x, int y, int w, int h, int transform) {
        // Transforms 0-3 anchor the rectangle at a different corner. Transforms 4-7 swap width and
        // height for a rotated rectangle, anchored the same way.
        switch (transform) {
            case 0: setRect(x, y, w, h); break;
            case 1: setRect(x, y - h, w, h); break;
            case 2: setRect(x - w, y, w, h); break;
            case 3: setRect(x - w, y - h, w, h); break;
            case 4: setRect(x, y, h, w); break;
            case 5: setRect(x - h, y, h, w); break;
            case 6: setRect(x, y - w, h, w); break;
            case 7: setRect(x - h, y - w, h, w); break;
        }
        return GameUtil.intersects(left, top, right, bottom,
                               posX, posY, posX + width, posY + height);
    }
    
    // 移动 
    public final void moveBy(int dx, int dy) {
        // 限制边界
        if (posX + dx <= boundsX) {
            posX = boundsX;
        } else if (posX + dx + width >= boundsX + boundsWidth) {
            posX = boundsX + boundsWidth - width;
        } else {
            posX += dx;
        }
        
        // 限制边界
        if (posY + dy <= boundsY) {
            posY = boundsY;
        } else if (posY + dy + height >= boundsY + boundsHeight) {
            posY = boundsY + boundsHeight - height;
        } else {
            posY += dy;
        }
    }
}
