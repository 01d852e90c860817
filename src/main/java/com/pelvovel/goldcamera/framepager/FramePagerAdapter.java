/*
 * RecyclerView adapter for the frame pager. It shows each FramePage as an empty page, an AR page,
 * or an image or sticker page whose background and sticker come from render results requested
 * through RenderRequestListener. A holder is rebound only when its page key (frame key plus
 * orientation) changes or its sticker page object is replaced. Each bind raises the holder's
 * bindCount, and RenderTask and the delayed entity placement compare against it, so results for an
 * earlier binding are dropped. Sticker layers live in one map shared by all holders and keyed by
 * rendered path, and forceUpdatePages clears it.
 */
package com.pelvovel.goldcamera.framepager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.components.MotionView;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FramePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static class ArPageViewHolder extends RecyclerView.ViewHolder {

    public ArPageViewHolder(@NonNull View itemView) {
      super(itemView);
    }

  }

  private static class EmptyPageViewHolder extends RecyclerView.ViewHolder {

    public EmptyPageViewHolder(View itemView) {
      super(itemView);
    }

  }

  private static class FrameViewHolder extends RecyclerView.ViewHolder {

    private ImageView frameImageView;

    /**
     * Key of the page and orientation last bound; onBindViewHolder compares against it to skip
     * rebinding and new render requests.
     */
    private String boundKey;

    /**
     * 바인딩된 페이지가 스티커 페이지일 때만 null이 아니다.
     */
    private StickerFramePage boundStickerPage;

    /**
     * The last paths and info shown, kept while the key stays the same, so a replaced sticker page
     * object can be redrawn without a new render.
     */
    private String imagePath;

    private String renderedPath;

    private StickerRenderInfo stickerInfo;

    private MotionView motionView;

    private int topMargin;

    private boolean movementEnabled;

    private Map<String, Layer> layers;

    /**
     * Bind generation, raised on every bindPage; a captured value that no longer matches marks a
     * result as stale.
     */
    private int bindCount;

    public FrameViewHolder(View itemView, StickerListener stickerListener, Map<String, Layer> layers) {
      super(itemView);
      this.layers = layers;
      frameImageView = itemView.findViewById(R.id.frameImageView);
      motionView = itemView.findViewById(R.id.motionView);
      motionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
        @Override
        public void onEntityDoubleTap(@NonNull MotionEntity entity) {

        }

        @Override
        public void onEntitySelected(@Nullable MotionEntity entity) {
          if (entity == null) {
            stickerListener.onStickerDeselected();
          } else {
            stickerListener.onStickerSelected();
          }
        }

        @Override
        public void onMove(@NonNull MotionEntity entity) {
          // Copies the moved layer's rotation, scale and position into the bound sticker page and
          // passes the page on; image pages are ignored.
          if (boundStickerPage != null) {
            boundStickerPage.setRotation(entity.getLayer().getRotationInDegrees());
            boundStickerPage.setScale(entity.getLayer().getScale());
            boundStickerPage.setX(entity.getLayer().getX());
            boundStickerPage.setY(entity.getLayer().getY());
            stickerListener.onStickerMoved(boundStickerPage);
          }
        }
      });
    }

    /**
     * Expects a bound sticker page, since the entity is built from its frame, and applies the
     * current movement setting to the new entity.
     */
    private void placeEntity(Layer layer, Bitmap stickerBitmap) {
      ImageEntity entity = new ImageEntity(layer, stickerBitmap, boundStickerPage.getFrame(),
          motionView.getWidth(), motionView.getHeight());
      motionView.setEntity(entity);
      motionView.setMovementEnabled(movementEnabled);
    }

    /**
     * A non-null renderedPath needs a bound sticker page, because the Layer and the entity are
     * built from its frame.
     */
    public void showRenderedPaths(String imagePath, String renderedPath, StickerRenderInfo renderInfo) {
      this.imagePath = imagePath;
      this.renderedPath = renderedPath;
      this.stickerInfo = renderInfo;

      // 스티커 이미지 로드
      if (renderedPath != null) {
        Layer layer;
        // Reusing the stored layer keeps whatever state it holds for that rendered image across
        // holders and rebinds.
        if (layers.containsKey(renderedPath)) {
          layer = layers.get(renderedPath);
        } else {
          layer = new Layer(boundStickerPage.getFrame().getFrameProperties(), renderInfo);
          layers.put(renderedPath, layer);
        }
        // The bitmap is decoded on the calling thread, before the posted placement runs.
        Bitmap stickerBitmap = BitmapFactory.decodeFile(renderedPath);
        Layer entityLayer = layer;
        // Captured so the posted placement is skipped if the holder is rebound before it runs.
        int generation = bindCount;
        // motionView의 크기가 아직 정해지지 않은 상태일 수 있으므로
        // layout이 완료될때까지 entity 추가를 미루어준다.
        motionView.post(() -> {
          if (generation == bindCount) {
            placeEntity(entityLayer, stickerBitmap);
          }
        });
      }

      // 배경 이미지 로드
      if (imagePath != null) {
        Glide.with(frameImageView)
            .asBitmap()
            .load(imagePath)
            .into(frameImageView);
      }
    }

    public void bindPage(String pageBindKey, FramePage framePage) {
      bindCount++;
      // A different key drops the stored paths; the same key keeps them for redisplay.
      if (!pageBindKey.equals(boundKey)) {
        imagePath = null;
        renderedPath = null;
        stickerInfo = null;
      }
      boundKey = pageBindKey;
      // Clears the previous entity and background first, so an old page's content is not shown
      // while the new render is pending.
      motionView.clearEntity();
      boundStickerPage = null;
      frameImageView.setImageResource(android.R.color.transparent);
      if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
        boundStickerPage = (StickerFramePage) framePage;
      } else {
        boundStickerPage = null;
      }
    }

    public void setMovement(boolean enabled) {
      movementEnabled = enabled;
      motionView.setMovementEnabled(enabled);
    }

  }

  public static class RenderTask {

    private FrameViewHolder holder;

    private Frame frame;

    private ScreenOrientation screenOrientation;

    private int holderGeneration;

    private RenderTask(FrameViewHolder holder, Frame frame, ScreenOrientation screenOrientation) {
      this.holder = holder;
      this.frame = frame;
      this.screenOrientation = screenOrientation;
      // Captures the holder's generation at creation for setRenderedPath to compare. Example: a
      // task made at bindCount 5, with the holder since rebound to 6, has its result ignored.
      this.holderGeneration = holder.bindCount;
    }

    public Frame getFrame() {
      return frame;
    }

    public ScreenOrientation getScreenOrientation() {
      return screenOrientation;
    }

    public void setRenderedPath(String imagePath, String renderedPath, StickerRenderInfo stickerInfo) {
      // 홀더가 다른 페이지에 바인딩되었으면 업데이트하지 않는다.
      if (holderGeneration == holder.bindCount) {
        holder.showRenderedPaths(imagePath, renderedPath, stickerInfo);
      }
    }

  }

  public interface RenderRequestListener {

    void render(RenderTask task);

  }

  public interface StickerListener {

    void onStickerDeselected();

    void onStickerMoved(StickerFramePage stickerPage);

    void onStickerSelected();

  }

  private List<FramePage> pages;

  private RenderRequestListener renderRequestListener;

  private StickerListener stickerListener;

  private ScreenOrientation orientation;

  private boolean movementEnabled;

  private int topImageMargin;

  private Map<String, Layer> layers;

  public FramePagerAdapter(
      RenderRequestListener renderRequestListener,
      StickerListener stickerListener) {
    this.renderRequestListener = renderRequestListener;
    this.stickerListener = stickerListener;
    this.pages = new ArrayList<>();
    orientation = ScreenOrientation.PORTRAIT;
    layers = new ArrayMap<>();
  }

  /**
   * Frame key and orientation joined by a space; a new orientation changes every key, so all
   * holders rebind and request renders.
   */
  private String buildPageKey(FramePage page, ScreenOrientation orientation) {
    return String.format("%s %s", page.getFrame().getKey(), orientation);
  }

  /**
   * Replaces the list without diffing and drops every stored sticker layer, so stickers are placed
   * from scratch.
   */
  public void forceUpdatePages(List<FramePage> pages) {
    this.pages = pages;
    layers.clear();
    notifyDataSetChanged();
  }

  public FramePage get(int page) {
    return pages.get(page);
  }

  @Override
  public int getItemCount() {
    return pages.size();
  }

  @Override
  public int getItemViewType(int position) {
    // View types: 1 is empty, 2 is sticker, 3 is image, 4 is any other type.
    switch (pages.get(position).getFrameType()) {
      case EMPTY:
        return 1;
      case STICKER:
        return 2;
      case IMAGE:
        return 3;
      default:
        return 4;
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    FramePage page = pages.get(position);
    switch (page.getFrameType()) {
      case IMAGE:
      case STICKER:
        FrameViewHolder vh = (FrameViewHolder) holder;
        // Movement is applied on every bind, which is how setMovementEnabled reaches all bound
        // holders.
        vh.setMovement(movementEnabled);
        String pageBindKey = buildPageKey(page, orientation);
        if (!pageBindKey.equals(vh.boundKey)) {
          vh.bindPage(pageBindKey, page);
          // 어댑터 내부에서 홀더의 showRenderedPaths() 를 직접 호출하는 대신
          // 외부에서 렌더 요청할 수 있도록 콜백 인터페이스를 제공한다.
          renderRequestListener.render(new RenderTask(vh, page.getFrame(), orientation));
        } else if (page.getFrameType() == FramePage.FrameType.STICKER && vh.boundStickerPage != page) {
          // 키는 같지만 스티커 페이지 객체가 바뀌었으면 기존 렌더 결과로 다시 표시한다.
          vh.bindPage(pageBindKey, page);
          // Reuses the holder's last paths. If no render has arrived yet, a render is requested.
          if (vh.renderedPath == null) {
            renderRequestListener.render(new RenderTask(vh, page.getFrame(), orientation));
          } else {
            vh.showRenderedPaths(vh.imagePath, vh.renderedPath, vh.stickerInfo);
          }
        }
        // The position is set only when the margin has changed, for both the background and the
        // sticker view.
        if (vh.topMargin != topImageMargin) {
          vh.topMargin = topImageMargin;
          vh.frameImageView.setY(topImageMargin);
          vh.motionView.setY(topImageMargin);
        }
        break;
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case 1:
        return new EmptyPageViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.empty_page, parent, false));
      case 4:
        return new ArPageViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frame_pager_ar, parent, false));
      // Sticker and image pages (types 2 and 3) both use FrameViewHolder with the shared layer
      // map.
      default:
        return new FrameViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frame_page, parent, false), stickerListener, layers);
    }
  }

  public void setMovementEnabled(boolean enabled) {
    movementEnabled = enabled;
    notifyDataSetChanged();
  }

  public void setOrientation(ScreenOrientation orientation, int foregroundSize, int backgroundSize) {
    this.orientation = orientation;
    // 모든 아이템 뷰를 다시 그리게 한다.
    notifyDataSetChanged();
  }

  public void updatePages(List<FramePage> framePages) {
    // The same list instance skips the diff; otherwise the new list is stored before the diff's
    // updates are dispatched, so the callbacks see it.
    if (pages != framePages) {
      DiffUtil.DiffResult result = DiffUtil.calculateDiff(new FramePagerDiffCallback(pages, framePages));
      pages = framePages;
      result.dispatchUpdatesTo(this);
    }
  }

  /**
   * Holders pick up the margin in onBindViewHolder, so every item is rebound.
   */
  public void updateTopImageMargin(int topImageMargin) {
    this.topImageMargin = topImageMargin;
    notifyDataSetChanged();
  }

}
