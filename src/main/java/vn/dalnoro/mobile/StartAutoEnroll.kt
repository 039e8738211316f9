package vn.dalnoro.mobile

// Chạy tự động đăng ký bằng enroller của mã đã cho.
suspend fun MainActivity.startAutoEnroll(api: ConnectApi, skipPrepare: Boolean) {
    // skipPrepare is passed unchanged to the enroller's run.
    enroller(api).run(skipPrepare)
}
