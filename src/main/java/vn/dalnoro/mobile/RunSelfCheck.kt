package vn.dalnoro.mobile

// Tự kiểm tra engine, trả về kết quả dạng chuỗi.
fun runSelfCheck(): String = Engine.selfCheck()
