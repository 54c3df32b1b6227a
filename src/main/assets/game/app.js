GAMES.forEach(function (game) {
  var item = document.createElement("li");
  item.textContent = game.title;
  document.getElementById("games").appendChild(item);
});
