package space.telritor.horizon.ui.theme

import androidx.compose.ui.graphics.Color

// 호라이즌 다크 미니멀 팔레트.
// 회색(무채색) 1차 계층 + #8B9CFF 단일 강조. 상태색만 절제해서 사용.

val Bg = Color(0xFF06080D)        // 최저 표면 (화면 바탕)
val Panel = Color(0xFF0C111A)     // 카드/바
val Panel2 = Color(0xFF111826)    // 높은 표면 (입력/버튼/제거)
val Line = Color(0xFF1D2637)      // 1px 경계선
val LineSoft = Color(0xFF151D2B)  // 전체 섹션 구분선
val Text = Color(0xFFE9EEF8)      // 1차 텍스트
val Muted = Color(0xFF8E9BB1)     // 2차 텍스트
val Faint = Color(0xFF5F6B80)     // 메타/라벨(어두운 톤 단독 금지)
val Brand = Color(0xFF8B9CFF)     // 단일 강조
val BrandStrong = Color(0xFF5B6CFF)

// 상태색 (텍스트/점에만, 배경은 투명도로 절제)
val Mint = Color(0xFF39D9A5)      // 정상/성공
val Amber = Color(0xFFF5B84D)     // 경고
val Red = Color(0xFFFF6B7D)       // 위험/초과
