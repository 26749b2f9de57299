/*
 * Generic JSON envelope of status, info and data that Gson fills through the field names. It
 * provides value-based equality and status-range helpers that tell success from errors.
 */
package im.yon.playtask.api;

import android.content.Context;

import im.yon.playtask.util.ViewUtil;

public class Response<T> {
    int status;
    String info;
    T data;

    protected boolean canEqual(Object other) {
        return other instanceof Response;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Response)) return false;
        Response<?> other = (Response<?>) o;
        // canEqual lets a subclass refuse equality with a plain Response, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getStatus() != other.getStatus()) return false;
        String this$Info = this.getInfo();
        String other$Info = other.getInfo();
        if (this$Info == null ? other$Info != null : !this$Info.equals(other$Info)) return false;
        T this$data = this.getData();
        Object other$data = other.getData();
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Nulls hash as 43. For example, status 0 with null info and data gives
        // ((1*59+0)*59+43)*59+43 = 207959.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getStatus();
        String $info = this.getInfo();
        result = result * PRIME + ($info == null ? 43 : $info.hashCode());
        T $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        return result;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Response(status=" + this.getStatus() + ", info=" + this.getInfo() + ", data=" + this.getData() + ")";
    }

    public int getStatus() {
        return this.status;
    }

    public String getInfo() {
        return this.info;
    }

    public T getData() {
        return this.data;
    }

    /**
     * A status below 10 counts as success, negative values included. 10 to 99 is a server error
     * and 200 or more a custom error, so a status from 100 to 199 satisfies none of the three
     * helpers.
     */
    public boolean isSuccess() {
        return status < 10;
    }

    public boolean isCustomError() {
        return status >= 200;
    }

    public boolean isServerError() {
        return status >= 10 && status < 100;
    }

    /**
     * Shows info as a toast for any non-success status, including the 100 to 199 range.
     */
    public void alertError(Context context) {
        if (!isSuccess()) {
            ViewUtil.toast(context, info);
        }
    }
}
